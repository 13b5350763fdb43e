/*
 * Declares the callbacks a host implements to carry out web-page actions: navigation, image
 * capture, voice input, loading and title updates, native dialogs, and a set of sharing and
 * message-deletion hooks. Many methods take the callbackName of the page request so the
 * implementation can reply to that request. No Bluetooth, Wi-Fi or recording-device methods are
 * declared here.
 */
package com.hc.intelli_easy.webview.handleMessage;

import com.hc.intelli_easy.webview.bean.ShareConversation;
import com.hc.intelli_easy.webview.bean.ShareLink;
import com.hc.intelli_easy.webview.bean.ShareLinkOrImage;
import com.hc.intelli_easy.webview.bean.SharePlatforms;
import com.hc.intelli_easy.webview.bean.SharePosterInfo;
import com.hc.intelli_easy.webview.bean.ShareVideoParams;

/**
 * 用来处理 关于action的监听
 */
public interface ActionListenerFragment {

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
     * A variant of openAlbum that also receives an int flag named needSelfie; this interface gives
     * the flag's values no meaning.
     */
    void openAlbumNewMethod(final String callbackName, int needSelfie);

    /**
     * 打开相机
     * @param callbackName
     */
    void openCamera(final String callbackName);

    /**
     * A variant of openCamera that takes the same single callbackName argument.
     */
    void openCameraNewMethod(final String callbackName);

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
     * 关闭 原生loading
     */
    void dismissNativeLoading();

    /**
     * 获取底部高度
     * @param callbackName
     */
    void getNavigationMode(String callbackName);

    /**
     * 启动推送服务
     * @param callbackName
     */
    void startPushService(String callbackName);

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
     * Receives the target platforms as a SharePlatforms bean together with the callbackName for
     * the reply.
     */
    void startShareSession(String callbackName, SharePlatforms sharePlatforms);

    void showSharePoster(String callbackName, SharePosterInfo posterInfo);

    /**
     * Takes only the ShareConversation bean and no callbackName, so it carries no reply target.
     */
    void shareSessionWithUrl(ShareConversation sharePosterInfo);

    void startDeleteMessage(String callbackName);

    /**
     * Unlike startDeleteMessage, this takes no callbackName, only a boolean status.
     */
    void updateDeleteMessageStatus(boolean status);

    void downloadVideo(String callbackName, String url);

    void generalShareWithPlatforms(String callbackName, ShareVideoParams shareVideoParams);

    /**
     * Takes two booleans and no callbackName.
     */
    void updateShareItemStatus(boolean status, boolean isSameImage);

    /**
     * 舌诊调用相机
     * @param callbackName
     */
    void openTongueCapture(String callbackName);

    /**
     * Receives the callbackName and a ShareLinkOrImage bean describing what to share.
     */
    void shareLinkOrImage(String callbackName, ShareLinkOrImage shareLinkOrImage);
}
