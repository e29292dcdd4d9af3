/*
 * Lazily created singleton that opens the system package installer for an APK file on disk. Init
 * must run first to store the Context, which installApk then uses to build the URI, show toasts
 * and start the activity. A missing file returns silently, and any exception is shown as a toast
 * and printed.
 */
package com.fenvoro.clib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class InstallAPK {
    private static InstallAPK _instance;
    private Context context;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static InstallAPK instance() {
        if(_instance==null){
            _instance = new InstallAPK();
        }
        return _instance;
    }

    public void Init(Context context){
         Toast.makeText(context,"init",Toast.LENGTH_LONG).show();
        this.context = context;
    }
    /**
     * @param path apk文件路径
     */
    public void installApk(String path) {
        try{
            File apkFile = new File(path);
            if(!apkFile.exists()){
                return;
            }


            Intent intent = new Intent(Intent.ACTION_VIEW);
            //兼容版本问题
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            } else {
                uri = Uri.fromFile(apkFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            Toast.makeText(context,uri.getPath(),Toast.LENGTH_LONG).show();
            context.startActivity(intent);
        }
        catch(Exception e){
            Toast.makeText(context, e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

}
