/*
 * Send button handler for the user-choice dialog. When at least one user is picked, it builds a
 * fresh transfer bean for each selected file and gathers the picked users into a list. It hands
 * both lists to a RefreshTask on a new thread, then resets the selection and closes the dialog.
 * With no user picked, it shows a toast and leaves the dialog open.
 */
package net.dx.app.file;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.lx.core.UrlHelper;
import net.dx.utils.FileUtil;

/**
 * 用户选择对话框，发送的按钮的的监听器。
 * 
 * */
class ChoiceFileSendListener implements DialogInterface.OnClickListener {
    final ChoiceFileActivity activity;
    private final Map<String, UserInfoBean> selectedUsers;

    ChoiceFileSendListener(ChoiceFileActivity activity, Map<String, UserInfoBean> selectedUsers) {
        this.activity = activity;
        this.selectedUsers = selectedUsers;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (selectedUsers.size() != 0) {
            /* 发送逻辑。 */
            List<FileInfoBean> fileList = new ArrayList<FileInfoBean>();
            Iterator iterator = activity.selectedFiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                FileInfoBean selectedFile = (FileInfoBean) entry.getValue();

                // Each send works on a new bean, so the setters below never change the bean kept
                // in selectedFiles.
                FileInfoBean fileInfo = new FileInfoBean();
				/*开始要传送的FileInfoBean*/
                fileInfo.copy(selectedFile);
                // A new random UUID is made per file and per send, so sending the same file twice
                // gives two different ids.
                fileInfo.setId(UUID.randomUUID().toString());
                if(fileInfo.getType() == FileUtil.FILE_TYPE.APP){
                    // Apps get the suffix on the copied name, so Maps becomes Maps.apk while the
                    // selected bean keeps Maps.
                    fileInfo.setName(fileInfo.getName() + ".apk");
                }
                String fileUrl = activity.buildTransferUrl(fileInfo.getPath());
                fileInfo.setFileUrl(fileUrl);
                // The thumbnail URL is built from this device's hotspot IP and the file path.
                String thumbnailUrl = UrlHelper.buildThumbnailUrl(
                        activity.hotspotManager.getLocalIp(), fileInfo.getPath());
                fileInfo.setThumbnailUrl(thumbnailUrl);

                fileList.add(fileInfo);
            }

            List<UserInfoBean> userList = new ArrayList<>();
            iterator = selectedUsers.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry entry = (Map.Entry)iterator.next();
                UserInfoBean user = (UserInfoBean) entry.getValue();
                userList.add(user);
            }
            // Sending runs on its own thread; the selection is cleared and the dialog closed
            // right away, without waiting for the transfer.
            new Thread(activity.new RefreshTask(userList, fileList)).start();

            activity.resetSelection(true);
            dialog.dismiss();
        } else {
            activity.showToast("请先选择用户");
        }
    }
}
