/*
 * Front end for room messaging. Each outgoing request is wrapped in a DataBodyBean with
 * needRequest set and a run number built from the target IP and the current time, then queued on
 * the shared BroadcastSender. Incoming messages arrive through UdpServer's MessageListener
 * callback. REQUEST_JOIN and UPDATE are first applied to RoomManager's room state, then every
 * message is handed to the registered listener maps by its DataType. RoomManager's user-change
 * callback triggers a room broadcast to the other members.
 */
package net.dx.room.comm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dx.lx.bean.FileInfoBean;
import net.dx.lx.bean.HomeInfoBean;
import net.dx.lx.bean.UserInfoBean;
import net.dx.room.comm.DataBodyBean.DataType;
import net.dx.lx.hotspot.RoomManager;
import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;

public class CommManager implements RoomManager.UserChangeListener, UdpServer.MessageListener {
    private static CommManager instance;
    private UdpServer udpServer;
    private BroadcastSender sender;

    /**
     * The context from the first call is kept; later calls return that same instance.
     */
    public static synchronized CommManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommManager(context);
        }
        return instance;
    }

    private List<Map<DataType, BodyListener>> listenerMaps;
    private RoomManager roomManager;
    private static final String TAG = CommManager.class.getCanonicalName();

    /**
     * Constructing registers this object as UdpServer's message listener and as RoomManager's
     * listener. Calling this public constructor directly therefore registers one more listener
     * with UdpServer.
     */
    public CommManager(Context context) {
        this.udpServer = UdpServer.getInstance(context);
        udpServer.addListener(this);
        // The UdpServer's sender is reused so that outgoing beans go into the same queue that acks
        // are matched against.
        this.sender = udpServer.sender;
        // A copy-on-write list lets dispatch iterate on a pool thread while other threads add or
        // remove maps.
        listenerMaps = new CopyOnWriteArrayList<Map<DataBodyBean.DataType, BodyListener>>();
        roomManager = RoomManager.getInstance();
        roomManager.setListener(this);
    }

    public void start() {
        udpServer.start();
    }

    public void stop() {
        udpServer.stop();
    }

    /**
     * Builds one SEND_FILE bean per user, each carrying a copy of every file. For example, file id
     * "f1" sent to user id "u7" gets id "f1u7", so every recipient's copy has its own id.
     */
    public void sendFiles(List<FileInfoBean> files, List<UserInfoBean> users) {
        List<DataBodyBean> dataBodyBeans = new ArrayList<DataBodyBean>();
        for (UserInfoBean userInfoBean : users) {
            List<FileInfoBean> fileInfoBeans = new ArrayList<FileInfoBean>();
            FileInfoBean temp = null;
            for (FileInfoBean fileInfoBean : files) {
                try {
                    // The file is cloned so that setId changes only this user's copy and never the
                    // caller's FileInfoBean.
                    temp = (FileInfoBean) fileInfoBean.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    temp = null;
                }
                if (fileInfoBeans != null) {
                    temp.setId(fileInfoBean.getId() + userInfoBean.id);
                    fileInfoBeans.add(temp);
                }
            }
            // Each user gets a separate run number, so the receiver's duplicate check handles the
            // users independently.
            dataBodyBeans.add(new DataBodyBean(DataType.SEND_FILE, true, newRunNumber(userInfoBean.ip),
                    fileInfoBeans));
        }
        sender.addBeans(dataBodyBeans);
    }

    public void sendCancelDown(UserInfoBean userInfoBean,String id) {
        // The cancel is addressed by the user's IP and carries only the id, serialized as JSON
        // text.
        sender.addBean(new DataBodyBean(DataType.CANCEL_DOWN, true, newRunNumber(userInfoBean.ip),id));
    }

    public void sendCancelUp(UserInfoBean userInfoBean, String id) {
        sender.addBean(new DataBodyBean(DataType.CANCEL_UP,true, newRunNumber(userInfoBean.ip),id));
    }

    public void sendRequestJoin(String targetIp, UserInfoBean userInfoBean) {
        // The join request goes straight to targetIp and carries the joining user's info.
        sender.addBean(new DataBodyBean(DataType.REQUEST_JOIN, true, newRunNumber(targetIp), userInfoBean));
    }

    public void sendResponseJoin(String targetIp, HomeInfoBean homeInfoBean) {
        sender.addBean(new DataBodyBean(DataType.RESPONSE_JOIN, true, newRunNumber(targetIp), homeInfoBean));
    }

    /**
     * 向除指定用户外的其他成员发送房间更新
     */
    public void sendUpdateExcept(String id) {
        // When no room exists, nothing is sent and only a log line is written.
        HomeInfoBean homeInfoBean = getHomeInfo();
        if (homeInfoBean != null) {
            List<UserInfoBean> userInfoBeans = homeInfoBean.getOtherUserInfos();
            List<DataBodyBean> dataBodyBeans = new ArrayList<DataBodyBean>();
            for (UserInfoBean userInfoBean : userInfoBeans) {
                // The excluded member is skipped; after a join this is the newcomer, who gets
                // RESPONSE_JOIN instead of UPDATE.
                if (!userInfoBean.id.equals(id)) {
                    dataBodyBeans.add(new DataBodyBean(DataType.UPDATE, true, newRunNumber(userInfoBean.ip), homeInfoBean));
                }
            }
            sender.addBeans(dataBodyBeans);
        } else {
            LogUtil.info(TAG, "房间不存在");
        }
    }

    /**
     * Sends the whole current room as UPDATE to every user returned by getOtherUserInfos, with one
     * bean and one run number per user.
     */
    public void broadcastRoom() {
        HomeInfoBean homeInfoBean = getHomeInfo();
        List<UserInfoBean> userInfoBeans = homeInfoBean.getOtherUserInfos();
        List<DataBodyBean> dataBodyBeans = new ArrayList<DataBodyBean>();
        for (UserInfoBean userInfoBean : userInfoBeans) {
            dataBodyBeans.add(new DataBodyBean(DataType.UPDATE, true, newRunNumber(userInfoBean.ip), homeInfoBean));
        }
        sender.addBeans(dataBodyBeans);
    }

    public HomeInfoBean getHomeInfo() {
        return roomManager.getHomeInfo();
    }

    private String newRunNumber(String targetIp) {
        return targetIp + "-" + TimeUtil.now();
    }

    public void release() {
    }

    @Override
    public void onMessage(String fromIp, DataBodyBean bodyBean) {
        // These two types update room state here before the listeners run; all other types go
        // straight to dispatch.
        switch (bodyBean.dataType) {
        case REQUEST_JOIN:
            HomeInfoBean homeInfoBean = getHomeInfo();
            if (homeInfoBean != null) {
                UserInfoBean userInfoBean = bodyBean.parseAs(UserInfoBean.class);
                // The sender's address from the datagram replaces whatever IP the joiner put in
                // its body, and isHost is forced false.
                userInfoBean.ip = fromIp;
                userInfoBean.isHost = false;
                roomManager.addUser(userInfoBean);
                // The reply goes to the joiner first, then the other members get UPDATE with the
                // joiner excluded by id.
                sendResponseJoin(fromIp, homeInfoBean);
                sendUpdateExcept(userInfoBean.id);
            } else {
                LogUtil.warn(TAG, "房间取不到");
            }
            break;
        case UPDATE:
            LogUtil.warn(TAG, "更新房间");
            // The received HomeInfoBean replaces the local room state through RoomManager.
            roomManager.syncFromHome(bodyBean.parseAs(HomeInfoBean.class));
            break;
        default:
            break;
        }
        LogUtil.warn("", "" + bodyBean.dataType);
        // dispatch runs for every type, including the ones already handled above.
        dispatch(fromIp, bodyBean);
    }

    public void addListener(Map<DataType, BodyListener> listeners) {
        // contains compares maps with Map.equals, so a different map holding the same entries
        // counts as already registered and is ignored.
        if (!listenerMaps.contains(listeners)) {
            listenerMaps.add(listeners);
        } else {
            LogUtil.warn(TAG, "接口已经存在");
        }
    }

    public void removeListener(Map<DataType, BodyListener> listeners) {
        // remove also uses equals, so it removes the first registered map whose entries match.
        listenerMaps.remove(listeners);
    }

    /**
     * Each registered map gets at most one callback, taken from its entry for the bean's type;
     * maps without that type only log.
     */
    private void dispatch(String senderId, DataBodyBean bodyBean) {
        LogUtil.info(TAG, senderId);
        for (Map<DataType, BodyListener> map : listenerMaps) {
            BodyListener listener = map.get(bodyBean.dataType);
            if (listener != null) {
                listener.onDataBody(senderId, bodyBean);
            } else {
                LogUtil.warn("", "没有" + bodyBean.dataType);
            }
        }

    }

    public interface BodyListener {
        void onDataBody(String senderId, DataBodyBean bodyBean);
    }

    @Override
    public void onUserChanged(UserInfoBean userInfoBean) {
        LogUtil.warn(TAG, userInfoBean.getNickname() + "离开了房间");
        broadcastRoom();
    }

}
