/*
 * Receives a finished app list load for the tab it belongs to.
 */
package net.dx.boutique.lib;

import net.dx.bean.lib.ResultBean;

public interface ListResultCallback
{
    /**
     * 应用列表加载完成
     *
     * @param ret  加载结果
     */
    public void onListLoaded(int tabId, ResultBean ret);
}
