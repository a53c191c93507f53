/*
 * Holds one camera file. The caller fills its public fields, and the adapter changes them
 * directly. Its methods derive values from the name: the four-digit id before the extension,
 * whether the file is a video or a picture from the ".jpg" suffix, and a display name that swaps
 * MOVI and LOCK by lock state.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.text.TextUtils;

public class GPCamFileListItem {

    
    public  int mDuration; // 文件时长
    public  int mSize; // 文件大小
    public String mName; // 文件名称MOVI0001.mov
    public String mTime; // 文件创建时间 2018-01-15 21:34:16
    public boolean mbLock = false; // 锁定文件
    public boolean mbSsly = false; // 慢速录影回放
    public int mFileIndex; // 文件序列 
    
    private boolean mbCheck = false;     // 选择框选定状态
    public String mThumPath;      // 缩略图地址
    public boolean mbThumSend = false;  // 缩略图发送状态标志
        
    public long mLTime; // 文件时间
    public String mShowTime; //显示时间
    
    //获得文件ID 
    public String getId(){
        if(!TextUtils.isEmpty(mName)){
            //MOVI0001.mov
            return mName.substring(mName.indexOf(".")-4, mName.indexOf("."));
        }
        return null;
    }
    
    //是否是录影文件，否则就是图片
    public boolean isVideo(){
        // Any name not ending in lowercase ".jpg" counts as video, so ".JPG" is treated as video.
        return !mName.endsWith(".jpg");
    }
    
    //获得文件显示名称 锁定则名称修改为LOCK 否则为MOVI
    public String getDisplayName(){
        if(mbLock){
            // A locked "MOVI0001.mov" shows as "LOCK0001.mov"; mName itself is unchanged.
            return mName.replace("MOVI", "LOCK");
        }else{
            return mName.replace("LOCK", "MOVI");
        }
    }
    
    //获得本地缓存缩略图路径
    public String getThumPath(){
        return mThumPath;
    }
    
    //设置选择状态
    public void setCheck(boolean b){
        mbCheck = b;
    }
  
    //获得选择状态
    public boolean isChecked(){
        return mbCheck;
    }
    
    //是否锁定
    public boolean isProtected(){
        return mbLock;
    }
    
    //获得高速慢播状态
    public boolean isSsly(){
        // The slow-motion flag is ignored for pictures.
        return mbSsly&&isVideo();
    }
    
}
