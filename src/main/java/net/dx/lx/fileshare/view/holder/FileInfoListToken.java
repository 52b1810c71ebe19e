/*
 * Gson type token for ArrayList<FileInfoBean>, passed to parseToken to read offered file lists.
 */
package net.dx.lx.fileshare.view.holder;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.dx.lx.bean.FileInfoBean;

class FileInfoListToken extends TypeToken<ArrayList<FileInfoBean>> {

	final DataDispatcher dispatcher;

	FileInfoListToken(DataDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
}
