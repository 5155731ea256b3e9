/*
 * Maps DownloadState to and from an INTEGER column for xUtils, storing value() and reading it back
 * through DownloadState.valueOf.
 */
package com.pritarel.ebalance.download;

import android.database.Cursor;

import org.xutils.db.converter.ColumnConverter;
import org.xutils.db.sqlite.ColumnDbType;

/*
 *	下载对状态的数据转换
 */
public class DownloadStateConverter implements ColumnConverter<DownloadState> {

	@Override
	public DownloadState getFieldValue(Cursor cursor, int index) {
		// What an unknown stored int yields depends on DownloadState.valueOf.
		return DownloadState.valueOf(cursor.getInt(index));
	}

	@Override
	public Object fieldValue2DbValue(final DownloadState fieldValue) {
		//数据库中状态存的是int的值
		return fieldValue.value();
	}

	@Override
	public ColumnDbType getColumnDbType() {
		return ColumnDbType.INTEGER;
	}
}
