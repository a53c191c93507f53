/*
 * Backs a list or grid of camera files: it keeps the items sorted by file index, binds them to
 * rows, and tracks edit mode, checkbox selection and one highlighted row. It also sends delete and
 * lock commands through CamWrapper. Thumbnails come from local files: getView shows a placeholder,
 * starts the worker thread if needed and pushes the item onto the front of mDeque. The worker
 * checks the file against the item's time, decodes a scaled bitmap into ImageMemoryCache and posts
 * UPDATE_ITEM to the handler, whose notifyDataSetChanged rebinds the rows so they find the cached
 * bitmap. mDeque and mRunningCount are shared by the enqueuing caller and the worker and are
 * changed under the deque's lock.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_tbtx.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.ImageMemoryCache;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class GPCamFileListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * A value of 1 picks the grid row layout in getView; any other value picks the list row
     * layout.
     */
    private int mType = 0;

    private List<GPCamFileListItem> mFileListItems = new ArrayList<GPCamFileListItem>();
    private boolean mbEdit;
    private boolean mbSelectAll;

    /**
     * Position drawn with the highlight colour; -1 means none, and addFiles resets it to -1.
     */
    private int mDefaultSelection = -1;
    
    private GpCamMediaAdapterThread mAdapterThread = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * adapter, so refreshes posted by the worker run there.
     */
    private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);
    private static final int UPDATE_ITEM = 1;
    
    private Deque<GPCamFileListItem> mDeque;
    /**
     * Counts items enqueued minus items the worker has finished or the trim has dropped; it
     * includes the item being decoded.
     */
    private int mRunningCount;// 剩余下载的图片总数量
    /**
     * A value of -1 makes addToLoadQueue ignore requests; startThumThread raises any value below 2
     * to 16.
     */
    private int mMaxDeque = 15;// 限制下载队列的容量

    public GPCamFileListAdapter(Context context,int type){
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mbEdit = false;
        mbSelectAll = false;
        
        mType = type;
        mDeque = new Deque<GPCamFileListItem>(mMaxDeque);
    }

    public void addFiles(ArrayList<GPCamFileListItem> fileList){
        mFileListItems.clear();
        mFileListItems.addAll(fileList);

        // Sorts in ascending mFileIndex order, so positions follow the camera's file sequence.
        Collections.sort(mFileListItems, new Comparator<GPCamFileListItem>() {
            @Override
            public int compare(GPCamFileListItem src, GPCamFileListItem desc) {

                return src.mFileIndex > desc.mFileIndex ? 1 : -1;
            }
        });
        
        
        //清空队列数据
        cleanLoadDueue();
        
        mDefaultSelection = -1;
        notifyDataSetChanged();
    }
    
    public void addFile(GPCamFileListItem item){
        // Appends without sorting or notifying; the caller must refresh the view itself.
        mFileListItems.add(item);
    }
    
    public void delFile(GPCamFileListItem item){
        mFileListItems.remove(item);
        notifyDataSetChanged();
        
        // Drops only the cached bitmap and the local thumbnail file; no delete command goes to the
        // camera, unlike delSelect.
        if(item != null && !TextUtils.isEmpty(item.getThumPath())){
            ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath());
            File  file = new File(item.getThumPath());
            file.delete();
        }
    }
     
    public void clear() {
        mFileListItems.clear();
        // setEdit(false) also unchecks every item and calls notifyDataSetChanged.
        setEdit(false);
    }
    
    /**
     * Returns the first position whose mTime matches exactly, or -1 for an empty or null time or
     * when nothing matches.
     */
    public int getPositionFromTime(String time){
        
        if(TextUtils.isEmpty(time)){
            return -1;
        }
        
        for(int i = 0 ; i< mFileListItems.size();i++){
            GPCamFileListItem item = mFileListItems.get(i);
            if(time.equals(item.mTime)){
                return i;
            }
        }
        
        return -1;
    }
    
    // 设置编辑模式启动
    public void setEdit(boolean b){
        mbEdit = b;
        
        // Leaving edit mode unchecks everything and resets the toggle, so the next selectAll
        // checks all items.
        if(!mbEdit){
            //模式切换，重置所有选项状态
            for(int i = 0 ; i< mFileListItems.size();i++){
                GPCamFileListItem item = mFileListItems.get(i);
                item.setCheck(false);
            }
            this.mbSelectAll = false;
        }
        
        notifyDataSetChanged();
    }
    
    public boolean isEdit(){
        return mbEdit;
    }
    
    // 设置全选
    public void selectAll(){
        //设置选择
        if(this.mbSelectAll){
            for(int i = 0 ; i< mFileListItems.size();i++){
                GPCamFileListItem item = mFileListItems.get(i);
                item.setCheck(false);
            }
            this.mbSelectAll = false;
            notifyDataSetChanged();
        }else{
            for(int i = 0 ; i< mFileListItems.size();i++){
                GPCamFileListItem item = mFileListItems.get(i);
                item.setCheck(true);
            }
            this.mbSelectAll = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Counts protected items too, so it can return false even when delSelect would delete nothing.
     */
    public boolean isSelectEmpty(){
        List<GPCamFileListItem> select = new ArrayList<GPCamFileListItem>();

        for(int i = 0 ; i< this.mFileListItems.size();i++){
            GPCamFileListItem item = this.mFileListItems.get(i);
            if(item != null){
                if(item.isChecked()){
                    select.add(item);
                }
            }
        }

        return select.isEmpty();
    }


    // 删除选择
    public void delSelect() {
        // Collects the targets first, so removing items does not disturb the scan; locked items
        // are never deleted.
        List<GPCamFileListItem> select = new ArrayList<GPCamFileListItem>();

        for(int i = 0 ; i< mFileListItems.size();i++){
            GPCamFileListItem item = mFileListItems.get(i);
            if(item != null && !item.isProtected()){
                if(item.isChecked()){
                    select.add(item);
                }
            }
        }
        
        //发送删除命令        
        for(int i = 0 ; i < select.size() ; i ++){
            GPCamFileListItem item = select.get(i);
            // Sends the item's current position, taken after earlier targets were removed;
            // selecting positions 2 and 5 sends 2, then 4.
            CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(mFileListItems.indexOf(item));
            
            ImageMemoryCache.get().removeBitmapFromMemory(item.getThumPath());
            File  file = new File(item.getThumPath());
            file.delete();
            
            mFileListItems.remove(item);
            
            try {
				// Blocks the calling thread for 500 ms per deleted item, so deleting 4 items takes
				// about 2 s before the list refreshes.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        notifyDataSetChanged();
    }
    
    
    public void lockSelect(){
        for(int i = 0 ; i< mFileListItems.size();i++){
            GPCamFileListItem item = mFileListItems.get(i);
            if(item != null ){
                if(item.isChecked()){
                    //更新锁定状态
                    item.mbLock = !item.isProtected();
                    
                    int id = Integer.parseInt(item.getId());
                    CamWrapper.getComWrapperInstance().GPCamSendVideoLock(id,item.mbLock);
                }
            }
        }
        
        notifyDataSetChanged();
    }
    
    // 获得所有文件名
    public String getAllFilesName(){
        // Joins the names with '&' and no trailing separator: names A and B give "A&B", and an
        // empty list gives "".
        StringBuffer buffer = new StringBuffer();

        for(int i = 0 ; i< mFileListItems.size();i++){
            
            if(i == mFileListItems.size()-1){
                buffer.append(mFileListItems.get(i).mName);
            }else{
                buffer.append(mFileListItems.get(i).mName + "&");
            }

        }
        
        return buffer.toString();
    }    
    
    // 获得所有文件序列
    public String getAllFilesId(){
        // Same joining as getAllFilesName, using file indexes: 3 and 7 give "3&7".
        StringBuffer buffer = new StringBuffer();
        
        for(int i = 0 ; i< mFileListItems.size();i++){
            
            if(i == mFileListItems.size()-1){
                buffer.append(mFileListItems.get(i).mFileIndex);
            }else{
                buffer.append(mFileListItems.get(i).mFileIndex + "&");
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * Returns the item whose index is curId + 1, and otherwise wraps to the first item. An empty
     * list throws IndexOutOfBoundsException.
     */
    public GPCamFileListItem getNextItem(int curId){

        for(int i = 0 ; i< mFileListItems.size();i++){
            GPCamFileListItem item = mFileListItems.get(i);
            if(item.mFileIndex == curId + 1){
                return item;
            }
        }
        
        return mFileListItems.get(0);
    }

    //清空缩略图发送标志信息
    public void cleanThumSend(){
        // Resets mbThumSend on every item; startThumThread calls this before each restart.
        for(int i = 0 ; i< mFileListItems.size();i++){
            GPCamFileListItem item = mFileListItems.get(i);
            item.mbThumSend = false;
        }
    }
    
    /**
     * Linear search by mFileIndex rather than by position; returns null when nothing matches.
     */
    public GPCamFileListItem getItemFormId(int index){
        for(int i = 0 ; i< mFileListItems.size();i++){
            GPCamFileListItem item = mFileListItems.get(i);
            if(item.mFileIndex == index){
                return item;
            }
        }
        
        return null;
    }
    
    @Override
    public int getCount() {
        return mFileListItems.size();
    }

    @Override
    public GPCamFileListItem getItem(int index) {
        // Returns null instead of throwing for an out-of-range position; getView then binds no
        // data for that row.
        if(index >= 0 && index <= mFileListItems.size() -1){
            return mFileListItems.get(index);
        }
        return null;
    }
    
    public void setSelection(int index){
        // An out-of-range index is ignored, and the previous highlight stays.
        if(index >= 0 && index <= mFileListItems.size() -1){
            mDefaultSelection = index;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable across addFiles re-sorts.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // mType is fixed at construction, so a recycled view always has the right layout and its
        // tag holds a ViewHolder.
        if (view == null) {
            if(mType == 1){
                view = mLayoutInflater.inflate(R.layout.device_gpcam_file_grid_item, viewGroup, false);
            }else{
                view = mLayoutInflater.inflate(R.layout.device_gpcam_file_list_item, viewGroup, false);
            }           
            
            holder = new ViewHolder();
            holder.mThum = (ImageView) view.findViewById(R.id.gpcam_item_thumb);
            holder.mIcon = (ImageView) view.findViewById(R.id.gpcam_item_icon);
            holder.mName = (TextView) view.findViewById(R.id.gpcam_item_name);
            holder.mDataTime = (TextView) view.findViewById(R.id.gpcam_item_datetime);
            holder.mOptFrame = view.findViewById(R.id.gpcam_item_opt_frame);
            holder.mIconCheck= (ImageView) view.findViewById(R.id.gpcam_item_opt_check);
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // get item's bound data
        GPCamFileListItem item = getItem(position);
        if(item != null){
            // bind item's text info
            holder.mName.setText(item.getDisplayName());
            holder.mDataTime.setText(item.mShowTime);
            
            // Sets the placeholder first so that a recycled row never shows the previous item's
            // thumbnail while this one loads.
            if(item.isVideo()){
                holder.mThum.setImageResource(R.drawable.ic_novideo);
            }else{
                holder.mThum.setImageResource(R.drawable.ic_nopicture);
            }
            
            //video + ssly + lock
            if(item.isVideo()){
                
                // Picks one of four badges from the slow-motion and lock flags; pictures hide the
                // badge.
                if(item.isSsly()){
                    if(item.isProtected()){
                        holder.mIcon.setImageResource(R.drawable.ic_thum_item_videosslylock);
                    }else{
                        holder.mIcon.setImageResource(R.drawable.ic_thum_item_videossly);
                    }
                }else{
                    if(item.isProtected()){
                        holder.mIcon.setImageResource(R.drawable.ic_thum_item_videolock);
                    }else{
                        holder.mIcon.setImageResource(R.drawable.ic_thum_item_video);
                    }
                }
                
                holder.mIcon.setVisibility(View.VISIBLE);
            }else{
                holder.mIcon.setVisibility(View.GONE);
            }
            
            Bitmap bitmap = null;
            // 从缓存取，取不到则加入缩略图队列
            if(!TextUtils.isEmpty(item.getThumPath())){
            
                File file = new File(item.getThumPath());
                
                //文件修改时间不符合，则删除此缩略图，用新的缩略图替代
                if(file.exists()){
                    // The thumbnail is valid only if its last-modified time, formatted in the
                    // default time zone, equals mTime character for character. On a mismatch the
                    // file is deleted and the path is cleared, so the queued request then ends
                    // early in doWithDequeItem.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
                    String fileCreatTime = df.format(new Date(file.lastModified()));
                    if(fileCreatTime.equals(item.mTime)){
                        // This can still return null when the file is valid but not yet decoded,
                        // which sends the item to the queue below.
                        bitmap = ImageMemoryCache.get().getBitmapFromMemory(item.getThumPath());
                    }else{
                        file.delete();
                        item.mThumPath = "";
                    }
                }
            }
            
            if (bitmap != null) {
                holder.mThum.setImageBitmap(bitmap);
            } else {

                //如果未启用线程则启用线程
                if(!isRunThumThread()){
                    startThumThread();
                }
                
                // 增加进缩略图队列
                addToLoadQueue(item, true);
            }
            
            //编辑操作
            if(mbEdit){
                //显示选框
                holder.mOptFrame.setVisibility(View.VISIBLE);
                
                if(item.isChecked()){
                    holder.mIconCheck.setImageResource(R.drawable.ic_check_yes);
                }else{
                    holder.mIconCheck.setImageResource(R.drawable.ic_check_no);
                }
            }else{
                //隐藏选择框
                holder.mOptFrame.setVisibility(View.GONE);
            }
        }
        
        //单个选中背景
        if(position == mDefaultSelection){
            view.setBackgroundColor(mContext.getColor(R.color.app_main_color_30));
        }else{
            // Clears the background so that a recycled view loses any old highlight.
            view.setBackground(null);
        }
        
        return view;
    }
    
    public void startThumThread(){
        
       //清空缩略图发送标志信息 
       cleanThumSend();
        
        if (mMaxDeque < 2) {
            mMaxDeque = 16;
        }

        // Any requests still in the old deque are dropped with it.
        mDeque = new Deque<GPCamFileListItem>(mMaxDeque);
        mRunningCount = 0;
        
        if(mAdapterThread == null){
            mAdapterThread = new GpCamMediaAdapterThread();
            mAdapterThread.start();
        }
    }
    
    public void stopThumThread(){
        if(mAdapterThread != null){
            mAdapterThread.stopThread();
            mAdapterThread = null;
        }
    }
    
    public boolean isRunThumThread(){
        if(mAdapterThread == null){
            return false;
        }else{
            return mAdapterThread.isRunning();
        }
    }
    
    /**
     * 将Item信息加入队列
     * @param item
     * @param addFirst true则加入队列头部（优先执行）
     */
    protected void addToLoadQueue(GPCamFileListItem item, boolean addFirst) {

        if (mMaxDeque == -1) {
            return;
        }

        synchronized (mDeque) {
            if (addFirst) {
                mDeque.addFirst(item);
                mRunningCount++;
                // Trims low-priority work from the tail. With mMaxDeque 15, the request that
                // brings the count to 15 removes the tail entry, and the count returns to 14.
                if (mRunningCount >= mMaxDeque) {
                    mDeque.pollLast();
                    mRunningCount--;
                }
            } else {
                mDeque.addLast(item);
                mRunningCount++;
            }

            // Wakes the worker if it is blocked in wait inside run.
            mDeque.notify();
        }
    }

    /**
     * 清空队列
     */
    protected void cleanLoadDueue() {
        // Drains the deque by polling until it is empty; mRunningCount is left unchanged.
        synchronized (mDeque) {
            while (true) {
                // 取出下载器队列 Deque
                GPCamFileListItem item = mDeque.pollFirst();
                if (item == null) {
                    break;
                }
                
                Log.d("Hz","---");
            }
        }
    }

    /**
     * 根据阻塞队列的item处理返回缩略图
     * @param item
     */
    private boolean doWithDequeItem(GPCamFileListItem item){
        
        // Returns true only when a new bitmap was cached, which is the one case that triggers a
        // refresh.
        if (item == null) {
            return false;
        }
        
        // 缩略图不存在时直接跳过
        if (TextUtils.isEmpty(item.getThumPath())) {
            return false;
        }
        
        File f = new File(item.getThumPath());
        
        //文件存在则执行
        if(f.exists()){
            
            //文件修改时间不符合，则删除此缩略图，用新的缩略图替代
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
            String fileCreatTime = df.format(new Date(f.lastModified()));
            if(!fileCreatTime.equals(item.mTime)){
                f.delete();
                item.mThumPath = "";
                item.mbThumSend = false;
                return false;
            }
                        
            // The target is a square 320 dp on a side; at density 2.0 that is 640 by 640 pixels.
            int width = (int) (320 * mContext.getResources().getDisplayMetrics().density);
            int height = width;
            
            Bitmap bitmap = createPictureThumbnail(item.getThumPath() ,width, height);
            
            if (null != bitmap) {
                ImageMemoryCache.get().addBitmapToMemory(item.getThumPath(), bitmap);
                return true;
            } else {
                // A file that cannot be decoded is removed and the path is cleared, so later binds
                // stop looking it up.
                if (f.exists()) {
                    f.delete();
                }
                item.mThumPath = "";
                return false;
            }
        }else{
            //不存在则重置标志信息
            item.mThumPath = "";
            item.mbThumSend = false;
            return false;
        }
    }
    
    /**
     * 根据指定的图像路径和大小来获取缩略图：先只读取宽高，再按较长边的比例压缩读取，
     * 最后生成圆角图像。
     * 
     * @param imagePath
     *            图像的路径
     * @param width
     *            指定输出图像的宽度
     * @param height
     *            指定输出图像的高度
     * @return 生成的缩略图
     */
    public Bitmap createPictureThumbnail(String imagePath, int width, int height) {
        
        File f = new File(imagePath);
        if(!f.exists())
            return null;
        
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();    

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, with no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;   //默认是Bitmap.Config.ARGB_8888  
                                                             //在不需要透明度的时候可改为RGB_565 
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        // The sample size is the longer side divided by the target, using integer division. For
        // 1920x1080 with width 640 this gives 3, which the decoder rounds down to 2, for 960x540.
        // A value below 1 decodes at full size.
        if (options.outWidth > options.outHeight) {
            options.inSampleSize = options.outWidth / width;
        } else {
            options.inSampleSize = options.outHeight / height;
        }
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        
        bitmap =BitmapUtils.getRoundedCornerBitmap(bitmap,20 );
        
        return bitmap;
    }
    
    public static class MediaAdapterHandler extends Handler {

        /**
         * Holds the adapter as a plain BaseAdapter, since refreshing needs only
         * notifyDataSetChanged.
         */
        protected BaseAdapter mAdapterBase;

        MediaAdapterHandler(BaseAdapter baseAdapter) {
            super();
            this.mAdapterBase = baseAdapter;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only UPDATE_ITEM is handled; other message codes are ignored.
            switch (msg.what) {

                case UPDATE_ITEM:
                    this.mAdapterBase.notifyDataSetChanged();
                    break;

            }
        }
    }

    //
    // 缩略图下载线程
    //
    private final class GpCamMediaAdapterThread extends Thread {

        private boolean mbExit = false;
        // Running from creation, so rows bound before run() starts do not start the thread again.
        private boolean mbRunning = true;

        public GpCamMediaAdapterThread(){
            super("GpCamMediaAdapterThread");
        }

        @Override
        public void run() {
            // Background priority lets the UI thread win the CPU while the worker decodes.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {

                while (!mbExit) {
                    GPCamFileListItem item;
                    // 取出下载器队列 Deque
                    synchronized (mDeque) {
                        // Waits until an item arrives or exit is requested. The waits are woken by
                        // addToLoadQueue and stopThread. On exit with an empty queue, item is
                        // null, which doWithDequeItem turns into false.
                        while (true) {
                            item = mDeque.pollFirst();
                            // 取得一个队列元素 item 退出循环， 若发现 mbExit 为 true ，返回 item==null
                            if (item != null || mbExit) {
                                break;
                            }
                            // 没有队列元素且线程正常，等待
                            mDeque.wait();
                        }
                    }

                    // Decoding runs outside the lock, so enqueues from getView never wait on
                    // bitmap work.
                    if (doWithDequeItem(item)) {
                        mHandler.sendEmptyMessage(UPDATE_ITEM);
                    }

                    // Changed under the lock, as addToLoadQueue does.
                    synchronized (mDeque) {
                        // Runs after every pass, including the final null pass on exit.
                        --mRunningCount;
                    }
                }
            } catch (InterruptedException e) {
                // 中断时结束线程
            }
            
            // Once this runs, isRunThumThread reports false, so the next bind without a cached
            // bitmap calls startThumThread.
            mbRunning = false;
            
        }

        public void stopThread() {
            // The flag is checked between items and after a notify, so a thread blocked in wait
            // is woken to see it.
            mbExit = true;
            synchronized (mDeque) {
                // notify wakes a single waiter; only the worker waits on this deque.
                mDeque.notify();
            }
        }
        
        public boolean isRunning(){
            return mbRunning;
        }
    }
    
    /**
     * Holds the views found once per inflated row, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView mThum;
        TextView mName;
        TextView mDataTime;
        ImageView mIcon;

        View mOptFrame;
        ImageView mIconCheck;
    }

}
