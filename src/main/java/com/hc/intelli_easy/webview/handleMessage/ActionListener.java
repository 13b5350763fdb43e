package com.hc.intelli_easy.webview.handleMessage;

import com.hc.intelli_easy.webview.bean.AudioUploadRequest;
import com.hc.intelli_easy.webview.bean.DownloadAndShare;
import com.hc.intelli_easy.webview.bean.FileInfoApp;
import com.hc.intelli_easy.webview.bean.ShareLink;

import java.util.List;

/**
 * 用来处理 关于action的监听
 */
public interface ActionListener {

    /**
     * 返回上个页面
     */
    void goBack();

    /**
     * 唤起 H5 自己的调用
     * @param callbackName
     */
    void onActionCallBack(String callbackName);

    /**
     * 打开相册
     * @param callbackName
     */
    void openAlbum(final String callbackName);

    /**
     * 打开相机
     * @param callbackName
     */
    void openCamera(final String callbackName);

    /**
     * 开始语音输入
     * @param callbackName
     */
    void startVoiceInput(final String callbackName);

    /**
     * 结束语音输入
     * @param callbackName
     */
    void endVoiceInput(final String callbackName);

    /**
     * 关闭语音输入
     * @param callbackName
     */
    void cancelVoiceInput(final String callbackName);

    /**
     * 保存base64图片
     * @param callbackName
     * @param base64Data
     */
    void saveBase64Image(String callbackName,String base64Data);

    /**
     * token 过期了(可能是H5,可能是flutter)
     */
    void tokenOutOfDate();

    /**
     * 初始化 SDK
     * @param callbackName
     * @param extra
     */
    void initSdk(String callbackName, String extra);

    /**
     * 搜索蓝牙设备
     * @param callbackName
     * @param extra
     */
    void searchDeviceByBluetooth(String callbackName, String extra);

    /**
     *  连接蓝牙设备
     * @param callbackName
     * @param name
     * @param token
     * @param forceUnbind
     */
    void connectBluetoothDevice(String callbackName, String sn, String name, String token, String forceUnbind);

    /**
     * 断开蓝牙设备
     * @param callbackName
     * @param extra
     */
    void disconnectBluetoothDevice(String callbackName, String extra);

    /**
     * 下载文件
     * @param callbackName
     * @param files
     */
    void downLoadFileToPhoneByBluetooth(String callbackName, List<FileInfoApp>  files);

    /**
     * 取消下载文件
     * @param callbackName
     * @param extra
     */
    void downLoadFileToPhoneByBluetoothCancel(String callbackName, String extra);

    /**
     * wifi 连接设备
     * @param callbackName
     * @param extra
     */
    void connectWifiwithDevice(String callbackName, String extra);
    /**
     * wifi 断开设备
     * @param callbackName
     * @param extra
     */
    void disconnectWifiwithDevice(String callbackName, String extra);

    /**
     * 取消wifi文件下载
     * @param callbackName
     * @param extra
     */
    void downLoadFileToPhoneByWifiCancel(String callbackName, String extra);

    /**
     * wifi 下载文件
     * @param callbackName
     * @param extra
     */
    void downLoadFileToPhoneByWifi(String callbackName, String extra);

    /**
     * 用户 给蓝牙设备发送命令
     * @param callbackName
     * @param extra
     */
    void userSendCommandToDevice(String callbackName, String extra);

    /**
     * 关闭 原生loading
     */
    void dismissNativeLoading();

    /**
     * 用户需要支付/服务续费（充值)
     * @param callbackName
     * @param extra
     */
    void userNeedPayment(String callbackName, String extra);

    /**
     * 从 设备 获取 所有的音频信息（保存在本地）
     * @param callbackName
     * @param extra
     */
    void getAudiosFromPhone(String callbackName, String extra);

    /**
     * 直接获取 音频流
     * @param callbackName
     * @param extra
     */
    void getAudioStreamFromPhone(String callbackName, String extra);

    /**
     * 获取录音笔信息(包括录音笔状态）
     * @param callbackName
     * @param extra
     */
    void getRecordNoteDeviceInfo(String callbackName, String extra);

    /**
     * 解绑录音笔
     * @param callbackName
     * @param clear 清除数据
     */
    void unbindBluetoothDevice(String callbackName, int clear);

    /**
     * 停止蓝牙搜索设备
     * @param callbackName
     * @param extra
     */
    void stopSearchDeviceByBluetooth(String callbackName, String extra);

    /**
     * 录音笔开始录音或者关闭录音转入后台
     * @param callbackName
     * @param type
     */
    void startRecordOrContinue(String callbackName, String type);

    /**
     * 录音笔关闭录音或者暂停录音转入后台
     * @param callbackName
     * @param type
     */
    void stopRecordOrPause(String callbackName, String type);

    /**
     * 上传文件到服务器
     * @param extra
     */
    void upFileToServe(String callbackName, AudioUploadRequest extra);

    /**
     * 获取蓝牙录音笔当前状态
     * @param callbackName
     * @param extra
     */
    void getDeviceRecordState(String callbackName, String extra);

    /**
     * 启动推送服务
     * @param callbackName
     */
    void startPushService(String callbackName);

    /**
     * 获取底部高度
     * @param callbackName
     */
    void getNavigationMode(String callbackName);

    /**
     *  view.visibility = View.GONE 控制 top
     *  view.visibility = View.VISIBLE 控制 top
     * @param control
     */
    void controlTopHeight(int control);

    /**
     * 更新Web标题
     */
    void syncWebTitle(String title);

    /**
     * 显示/关闭 原生窗口
     * @param bizType
     */
    void showNativeDialog(String bizType);

    /**
     * 分享链接
     */
    void shareLink(final ShareLink shareLink);

    /**
     * 舌诊调用相机
     * @param callbackName
     */
    void openTongueCapture(String callbackName);

    /**
     * 从设备获取音频
     * @param callbackName
     */
    void getAudiosFromDevice(String callbackName);

    void downloadAndShare(String callbackName , DownloadAndShare share );

    /**
     * 取消下载
     */
    void cancelDownLoad(String id);
}
