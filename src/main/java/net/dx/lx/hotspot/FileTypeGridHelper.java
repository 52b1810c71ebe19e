/*
 * Fills a two-column grid with one icon cell per file type and opens the file chooser for the
 * tapped cell. setup must run before any click, because it stores the context that onItemClick
 * later uses to start ChoiceFileActivity with the cell position as the "Index" extra.
 */
package net.dx.lx.hotspot;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import net.dx.lx.R;
import net.dx.app.file.ChoiceFileActivity;
import net.dx.lx.transmanager.adapter.GridImageAdapter;
import net.dx.utils.ActivityHelper;

public class FileTypeGridHelper implements OnItemClickListener {
	private String[] fileTypes;
	private int itemMargin;
	private int columnWidth;
	private Context context;
	/**
	 * Drawables handed to GridImageAdapter alongside fileTypes, in this order.
	 */
	private int[] iconResources = new int[] {
			R.drawable.local_app_selector,
			R.drawable.local_audio_selector,
			R.drawable.local_video_selector,
			R.drawable.local_photo_selector,
			R.drawable.local_document_selector,
			R.drawable.local_else_selector 
	};
	
	public void setup(Context context, GridView gridView) {
		this.context = context;
		fileTypes = context.getResources().getStringArray(R.array.array_file_type);
		itemMargin = (int) context.getResources().getDimension(R.dimen.listview_item_margin);
		// Two columns share the screen width left after both side margins, e.g. a 720 px screen
		// with 16 px margins gives (720 - 32) / 2 = 344 px per column.
		columnWidth = (ActivityHelper.getInstance(context).getScreenWidth() - 2 * itemMargin) / 2;
		gridView.setColumnWidth(columnWidth);
		gridView.setAdapter(new GridImageAdapter(context, columnWidth, fileTypes, iconResources));
		gridView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, ChoiceFileActivity.class);
		intent.putExtra("Index", position);
		context.startActivity(intent);
	}
}
