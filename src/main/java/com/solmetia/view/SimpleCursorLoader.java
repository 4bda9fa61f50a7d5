/*
 * Keeps the last delivered cursor so that a restart hands it back without a new query, and forces
 * a background load only when no cursor is held or a content change was flagged.
 */
package com.solmetia.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A cursor loader that is not tied to a content provider: the subclass supplies the cursor in
 * loadInBackground. The delivered cursor is kept, and a cursor it replaces or drops is closed.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor mCursor;

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(Cursor cursor) {
		// After reset no one owns the result, so it is closed here and not stored.
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			super.deliverResult(cursor);
		}

		// The old cursor is closed only after the new one is delivered, and never when it is the
		// same object, as when onStartLoading redelivers mCursor.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
		}
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// A load still running is cancelled before the held cursor is closed.
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
