/*
 * Holds paging state for a list query: the requested page, the first row offset, the rows per
 * page, the total row count and the rows of the current page. commonValueMethodByString builds a
 * model from a page-number string, and setTotalAccount should then be called with the query's
 * total so that the page counts and next-page checks mean something. numbersOfPage and pageSize
 * are kept equal through setNumbersOfPage.
 */
package com.cyvelor.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageModel implements Serializable {

    private static final long serialVersionUID = 1L;

    //total rows per page
    private int numbersOfPage = 10;
    //current result set in DB Select
    List resultList = new ArrayList();
    //total account in DB Select
    int totalAccount;
    int totalPages;
    int pageSize = 10;

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Private, so page size changes only through setNumbersOfPage, which keeps it equal to
     * numbersOfPage.
     */
    private void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    //number of last page
    int lastPage;
    //the beginning record number of the pageination
    int firstResult;
    //amount of each page
    int maxResult;
    
    //the number of current page
    int goPage = 1;
    //number of prev page
    int prePage;
    public int getTotalAccount() {
        return totalAccount;
    }

    public void setTotalAccount(int totalAccount) {
        this.totalAccount = totalAccount;
    }

    public List getResultList() {
        return resultList;
    }

    public void setResultList(List resultList) {
        this.resultList = resultList;
    }

    /**
     * With no rows, (0 - 1) / 10 + 1 gives 1 because integer division rounds toward zero, so an
     * empty result still reports one page.
     */
    public int getLastPage() {
        // Ceiling division: 20 rows at 10 per page give 2, and 25 rows give 3.
        this.lastPage = (this.getTotalAccount() - 1) / this.getNumbersOfPage() + 1;
        return lastPage;
    }

    public int getPrePage() {
        return prePage;
    }

    public void setPrePage(int prePage) {
        this.prePage = prePage;
    }

    public int getGoPage() {
        return this.goPage;
    }

    public void setGoPage(int goPage) {
        this.goPage = goPage;
    }

    public int getTotalPages() {
        // Same ceiling division as getLastPage but by maxResult, which must be set first; a
        // maxResult of zero throws ArithmeticException.
        this.totalPages = (this.getTotalAccount() - 1) / this.getMaxResult() + 1;
        return totalPages;
    }

    public boolean hasNextPage() {
        // A next page exists while the rows up to the end of this page are fewer than the total.
        return this.getFirstResult() + this.getMaxResult() < this.getTotalAccount();
    }

    public boolean hasPreviousPage() {
        // True once the offset reaches one full page: page 2 at 10 per page starts at 10, and 10
        // >= 10.
        return this.getFirstResult() >= this.getNumbersOfPage();
    }

    public int getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(int firstResult) {
        this.firstResult = firstResult;
    }

    public int getMaxResult() {
        return maxResult;
    }

    public void setMaxResult(int maxResult) {
        this.maxResult = maxResult;
    }


    public int getNumbersOfPage() {
        return numbersOfPage;
    }

    public void setNumbersOfPage(int numbersOfPage) {
        this.numbersOfPage = numbersOfPage;
        this.setPageSize(numbersOfPage);
    }

    /**
     * An empty page string means page 1 and a non-numeric one throws NumberFormatException. Page 3
     * at 10 per page gives firstResult 20 and maxResult 10, while zero or negative pages become
     * page 1 at offset 0.
     */
    public static PageModel commonValueMethodByString(String goPage, int numbersOfPage){
        PageModel pageModel = new PageModel();
        int  maxResult;
        int firstResult = 0;

        maxResult = numbersOfPage;
        int pageNumber = 1;

        if (!StringUtils.isNotEmpty(goPage)) {
            goPage = "1";
        }

        pageNumber = Integer.parseInt(goPage);

        if (pageNumber > 0) {
            firstResult = (pageNumber - 1) * numbersOfPage;
        } else {
            pageNumber = 1;
        }

        pageModel.setFirstResult(firstResult);
        pageModel.setMaxResult(maxResult);
        pageModel.setGoPage(pageNumber);
        pageModel.setNumbersOfPage(numbersOfPage);

        return pageModel;
    }
    
    public int getProcessFirstResult() {
        int pageNumber = this.getGoPage();
        int processFirstResult = 0;
        if (pageNumber > 0) {
            processFirstResult = (pageNumber - 1) * this.getMaxResult();
        }
        return processFirstResult;
    }
    
    /**
     * One past the last row index shown on this page, capped at the total: offset 20, page size 10
     * and 25 rows give 25.
     */
    public int getLastResultNumber() {
        int returnNumber = this.getFirstResult() + this.getMaxResult();
        if (this.getTotalAccount() < returnNumber) {
            returnNumber = this.getTotalAccount();
        }
        return returnNumber;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }



    /**
     * Uses a fixed block size of 5 no matter the page size: goPage 3 gives {10, 15}, and a goPage
     * of zero or less counts as page 1.
     */
    public int[] setCurrentPage() {
        int currentPage = 1;
        if (goPage > 0) {
            currentPage = goPage;
        }

        int page_size = 5;

        int startNum = (currentPage - 1) * page_size;
        int endNum = currentPage * page_size;

        return new int[] { startNum, endNum };
    }

    /**
     * Offset from goPage and pageSize: page 4 at size 10 starts at 30.
     */
    public int getStartNun() {
        int currentPage = 1;
        if (goPage > 0) {
            currentPage = this.goPage;
        }

        return (currentPage - 1) * this.getPageSize();
    }
}
