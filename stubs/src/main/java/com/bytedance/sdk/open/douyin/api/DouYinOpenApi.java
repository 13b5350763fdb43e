// Stand-in for the DouYin open SDK's DouYinOpenApi (com.bytedance.sdk.open.douyin.api). A share request becomes the
// intent the DouYin app receives: ACTION_SEND (ACTION_SEND_MULTIPLE for several files) to its package with the media
// URIs as EXTRA_STREAM and read access granted, or a web page as EXTRA_TEXT/EXTRA_SUBJECT; the EXTRA_* extras carry
// the kind of share, the state, the client key and the caller's entry activity. DouYin answers by starting that
// activity with EXTRA_TYPE, EXTRA_STATE, EXTRA_ERROR_CODE and EXTRA_ERROR_MSG, which handleIntent turns back into a
// Share.Response or ShareToContact.Response.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the DouYin SDK, whose capability checks also look at the installed DouYin version,
 * isAppSupportShareToContacts and isShareSupportFileProvider here only check that one of the two
 * listed packages is installed. handleIntent reads only the douyin.* extras defined in this class,
 * not the SDK's own answer format, and passes any other intent to onErrorIntent.
 */
public class DouYinOpenApi {
    private static final String[] PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
    public static final String EXTRA_TYPE = "douyin.type";
    public static final String TYPE_PUBLISH = "publish";
    public static final String TYPE_CONTACT = "contact";
    public static final String EXTRA_STATE = "douyin.state";
    public static final String EXTRA_CLIENT_KEY = "douyin.client_key";
    public static final String EXTRA_CALLER_ENTRY = "douyin.caller_entry";
    public static final String EXTRA_HTML_DESCRIPTION = "douyin.html_description";
    public static final String EXTRA_HTML_THUMB = "douyin.html_thumb";
    public static final String EXTRA_ERROR_CODE = "douyin.error_code";
    public static final String EXTRA_ERROR_MSG = "douyin.error_msg";

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean isAppInstalled() {
        return installedPackage() != null;
    }

    public boolean isAppSupportShareToContacts() {
        return isAppInstalled();
    }

    public boolean isShareSupportFileProvider() {
        return isAppInstalled();
    }

    public boolean share(Share.Request request) {
        return send(TYPE_PUBLISH, request.mMediaContent, null, request.mState);
    }

    public boolean shareToContacts(ShareToContact.Request request) {
        return send(TYPE_CONTACT, request.mMediaContent, request.htmlObject, request.mState);
    }

    /** False, after onErrorIntent, when the intent is not a DouYin answer. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
        if (!(TYPE_PUBLISH.equals(type) || TYPE_CONTACT.equals(type)) || !intent.hasExtra(EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        BaseResp resp;
        if (TYPE_PUBLISH.equals(type)) {
            Share.Response response = new Share.Response();
            response.state = intent.getStringExtra(EXTRA_STATE);
            resp = response;
        } else {
            ShareToContact.Response response = new ShareToContact.Response();
            response.mState = intent.getStringExtra(EXTRA_STATE);
            resp = response;
        }
        resp.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        resp.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
        handler.onResp(resp);
        return true;
    }

    private boolean send(String type, MediaContent media, ContactHtmlObject html, String state) {
        String pkg = installedPackage();
        if (pkg == null) return false;
        String caller = activity.getPackageName();
        Intent intent = new Intent().setPackage(pkg)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_CLIENT_KEY, clientKey)
                .putExtra(EXTRA_CALLER_ENTRY, new ComponentName(caller, caller + ".douyinapi.DouYinEntryActivity"));
        if (html != null) {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, html.html)
                    .putExtra(Intent.EXTRA_SUBJECT, html.title)
                    .putExtra(EXTRA_HTML_DESCRIPTION, html.discription)
                    .putExtra(EXTRA_HTML_THUMB, html.thumbUrl);
        } else {
            List<String> paths = media == null || media.mMediaObject == null ? null : media.mMediaObject.paths();
            if (paths == null || paths.isEmpty()) return false;
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) uris.add(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
            intent.setType(media.mMediaObject.mimeType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (uris.size() == 1) intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private String installedPackage() {
        PackageManager pm = activity.getPackageManager();
        for (String pkg : PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }
}
