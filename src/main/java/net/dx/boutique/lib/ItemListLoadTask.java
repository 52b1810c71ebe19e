/*
 * Loads one page of items in the background and hands the result to a callback on the UI thread.
 * fetchInBackground requests 10 items for the stored query and page and ignores the arguments
 * passed to execute. deliverResult adds a successful, non-empty result to ItemCache before calling
 * the listener with the tab id.
 */
package net.dx.boutique.lib;

import android.os.AsyncTask;

import net.dx.bean.lib.ResultBean;

public class ItemListLoadTask extends AsyncTask<String, Integer, ResultBean> {

    /**
     * 申明当前下载页数
     */
    private int page;
    /**
     * 申明当前下载的tabId
     */
    private int tabId;

    private String query;
    /**
     * 申明监听器
     */
    private ListResultCallback listener;
    
    public ItemListLoadTask(int tabId, String query, int page, ListResultCallback listener){
        this.page = page;
        // tabId is not sent in the request. It only tells the listener which tab the result
        // belongs to.
        this.tabId = tabId;
        this.listener = listener;
        this.query = query;
    }
    
    @Override
    protected ResultBean doInBackground(String... params) {
        return fetchInBackground(params);
    }

    protected void onPostExecute(ResultBean result) {
        deliverResult(result);
    }
    
    protected ResultBean fetchInBackground(String... params){
        return BoutiqueApi.requestAppsByClass(query, page, 10);
    }
    
    protected void deliverResult(ResultBean result){
        super.onPostExecute(result);
        if (result.isSuccess) {
            if((result.pkgItems.size() != 0)){
                ItemCache.getInstance().addItems(result.pkgItems);
            }
        }
        listener.onListLoaded(tabId, result);
    }
}
