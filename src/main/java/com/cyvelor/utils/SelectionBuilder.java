package com.cyvelor.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds a table's selection from several conditions joined by AND, with their values kept
 * apart as arguments, and runs a query, update or delete with it.
 */
public class SelectionBuilder {

	private String mTable;
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = Lists.newArrayList();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/** Adds a condition; an empty one is left out. */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// Each condition is bracketed so an OR inside it stays within it, e.g. (a=? OR b=?) AND
		// (c=?).
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			// Arguments are kept in call order and must follow the order of the '?' marks.
			for (String arg : selectionArgs) {
				mSelectionArgs.add(arg);
			}
		}
		return this;
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		// With no condition the selection is empty and matches every row; update and delete then
		// touch the whole table.
		return db.query(mTable, columns, mSelection.toString(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, mSelection.toString(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, mSelection.toString(), getSelectionArgs());
	}
}
