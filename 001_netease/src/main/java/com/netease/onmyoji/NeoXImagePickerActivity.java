/*
 * Shows the device's JPEG and PNG images in a grid and returns the paths the user picks to the
 * activity that launched it. onCreate reads the selection limit from the intent and wires the back
 * and apply buttons. It then calls updateMedia to query MediaStore and updateSelected to label the
 * apply button. updateMedia fills a flat list of every image, newest first, plus a map from parent
 * directory to that directory's images. It then either creates the grid adapter or hands it one
 * directory's list. The list of selected paths is the same object given to the adapter, and the
 * apply button returns that list as the result.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NeoXImagePickerActivity extends Activity {
    /**
     * The two result codes are derived from this one: 10001 + 1 = 10002 for cancel and 10001 + 2 =
     * 10003 for apply, values that differ from the platform's RESULT_OK (-1) and RESULT_CANCELED
     * (0).
     */
    public  final static int REQUEST_CODE = 10001;
    public  final static int RESULT_CANCEL = REQUEST_CODE + 1;
    public  final static int RESULT_APPLY = REQUEST_CODE + 2;

    /**
     * Upper bound on picked images; stays 1 unless the launching intent carries max_select_num.
     */
    private int 							m_max_select_num = 1;
    private TextView 						m_previewText = null;
    private TextView 						m_applyText = null;
    private TextView 						m_textDir 	= null;
    private GridView 						m_gridview 	= null;
    private View 							m_container = null;
    private View 							m_empty_view = null;
    /**
     * Every queried image in query order, newest modified first; shown whenever no single
     * directory is chosen.
     */
    private List<MediaBean> 				m_allMediaBeenList 		= new ArrayList<>();
    /**
     * Maps a parent directory's absolute path to its images; its entries are MediaBean objects
     * separate from those in the flat list, though built from the same row.
     */
    private HashMap<String, List<MediaBean>>m_allMediaBeenMap 		= new HashMap<>();
    private MediaAdapter 					m_gridviewAdapter = null;
    /**
     * Paths chosen so far; this list object is passed to the adapter and is also what the apply
     * button returns.
     */
    private ArrayList<String> 				m_selectedList = new ArrayList<>();
    /**
     * Directory choices: the all-images label first, then each directory key from the map, in the
     * map's iteration order.
     */
    private ArrayList<CharSequence> 		m_dirList      = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_max_select_num = getIntent().getIntExtra("max_select_num",1);
        setContentView(R.layout.neox_imagepicker_layout);

        final LinearLayout back = (LinearLayout) findViewById(R.id.button_back);
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the custom cancel code 10002, not RESULT_CANCELED, so the caller has to
                // compare against RESULT_CANCEL.
                setResult(RESULT_CANCEL);
                finish();
            }
        });

        View top_center = findViewById(R.id.top_center);
        top_center.setClickable(false);
        LinearLayout img_arrow = (LinearLayout) findViewById(R.id.img_arrow);
        img_arrow.setVisibility(View.GONE);
        m_textDir = (TextView) findViewById(R.id.text_dir);
        m_previewText   = (TextView) findViewById(R.id.button_preview);
        m_previewText.setVisibility(View.GONE);
        m_previewText.setClickable(true);
        m_previewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = m_selectedList.size();
            }
        });

        m_applyText = (TextView) findViewById(R.id.button_apply);
        m_applyText.setClickable(true);
        m_applyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the tap does nothing; with more than the limit, e.g. 3
                // picked against a limit of 2, it only shows a toast naming the limit and the
                // activity stays open.
                int size = m_selectedList.size();
                if (size > 0) {
                    if(size <= m_max_select_num){
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        // The caller reads the picked file paths under the apply_image_path key.
                        bundle.putStringArrayList("apply_image_path",m_selectedList);
                        intent.putExtras(bundle);
                        setResult(RESULT_APPLY,intent);
                        finish();
                    } else {
                        Toast.makeText(NeoXImagePickerActivity.this,"最多只能选择" + m_max_select_num + "张图",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        m_container = findViewById(R.id.container);
        m_empty_view = findViewById(R.id.empty_view);
        m_gridview = (GridView) findViewById(R.id.gridview);

        // On this first call the adapter is still null, so the directory argument is ignored and
        // every image is shown.
        updateMedia(getString(R.string.neox_pick_image_dir_name));
        // Runs after the apply and preview views are found, since it sets their text and colour.
        updateSelected();
    }

    /**
     * 加载图片列表，并显示指定目录下的图片
     */
    private void updateMedia(CharSequence dir) {
        // Only JPEG and PNG rows are asked for, ordered by DATE_MODIFIED descending; path, size
        // and display name are read from each row.
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
        };

        Cursor cursor = mContentResolver.query(mImageUri,
                projection, MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // When the query returns null the old list and map are kept, because clearing happens only
        // inside this branch.
        if (cursor != null) {
            m_allMediaBeenList.clear();
            m_allMediaBeenMap.clear();
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Bytes become whole kilobytes by integer division, e.g. 1,536,000 bytes gives
                // 1500 and anything under 1024 gives 0.
                int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) / 1024;//单位KB
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                MediaBean mediaBean = new MediaBean(0, path, size, displayName);
                m_allMediaBeenList.add(mediaBean);
                // The grouping key is the full parent path, e.g. /sdcard/DCIM/Camera/a.jpg goes
                // under /sdcard/DCIM/Camera, so same-named folders in different places stay apart.
                String dirName = new File(path).getParentFile().getAbsolutePath();
                if (m_allMediaBeenMap.containsKey(dirName)) {
                    List<MediaBean> dirMediaList = m_allMediaBeenMap.get(dirName);
                    dirMediaList.add(new MediaBean(0, path, size, displayName));
                }
                else {
                    List<MediaBean> dirMediaList = new ArrayList<>();
                    dirMediaList.add(new MediaBean(0, path, size, displayName));
                    m_allMediaBeenMap.put(dirName, dirMediaList);
                }
            }
            cursor.close();
        }

        // The adapter is built once; later calls only hand it a new list through updateData.
        if (m_gridviewAdapter == null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int displayWidth = dm.widthPixels;
            // The adapter gets a third of the screen width, e.g. 360 for a display 1080 pixels
            // wide, together with the shared selection list and the limit.
            m_gridviewAdapter = new MediaAdapter(this, m_allMediaBeenList, m_selectedList, displayWidth / 3,m_max_select_num);
            m_gridview.setAdapter(m_gridviewAdapter);
            if (m_allMediaBeenList.size() > 0) {
                m_container.setVisibility(View.VISIBLE);
                m_empty_view.setVisibility(View.GONE);
            }
            else {
                m_container.setVisibility(View.GONE);
                m_empty_view.setVisibility(View.VISIBLE);
            }
            m_textDir.setText(getString(R.string.neox_pick_image_dir_name));
        }
        else {
            // A directory is shown only if it is not the all-images label and is a key in the map;
            // any other value, including an unknown path, falls back to the full list.
            if (!dir.equals(getString(R.string.neox_pick_image_dir_name))
                    && m_allMediaBeenMap.containsKey(dir)) {
                List<MediaBean> dirMediaList = m_allMediaBeenMap.get(dir);
                m_gridviewAdapter.updateData(dirMediaList);
                if (dirMediaList.size() > 0) {
                    m_container.setVisibility(View.VISIBLE);
                    m_empty_view.setVisibility(View.GONE);
                }
                else {
                    m_container.setVisibility(View.GONE);
                    m_empty_view.setVisibility(View.VISIBLE);
                }

                File file = new File(dir.toString());
                // The header shows only the last path segment, e.g. Camera for
                // /sdcard/DCIM/Camera.
                m_textDir.setText(file.getName());
            }
            else {
                m_gridviewAdapter.updateData(m_allMediaBeenList);
                if (m_allMediaBeenList.size() > 0) {
                    m_container.setVisibility(View.VISIBLE);
                    m_empty_view.setVisibility(View.GONE);
                }
                else {
                    m_container.setVisibility(View.GONE);
                    m_empty_view.setVisibility(View.VISIBLE);
                }
                m_textDir.setText(getString(R.string.neox_pick_image_dir_name));
            }
        }
        // Rebuilt on every call so it matches the map just filled.
        m_dirList.clear();
        m_dirList.add(getString(R.string.neox_pick_image_dir_name));
        String[] dirPaths=m_allMediaBeenMap.keySet().toArray(new String[0]);
        for(int i=0;i< dirPaths.length;++i){
            m_dirList.add(dirPaths[i]);
        }
    }
    /**
     * 更新"使用"
     */
    public void updateSelected() {
        int size = m_selectedList.size();
        // The label is the use string followed by (selected/limit), e.g. (2/9) with two picked and
        // a limit of nine.
        m_applyText.setText(String.format(getString(R.string.neox_pick_image_use) + "(%d/%d)",size,m_max_select_num));
        if (size > 0) {
            // Both colours share the RGB part and differ in the alpha byte, so the apply and
            // preview texts become more opaque once at least one image is picked.
            m_applyText.setTextColor(0xDEFFFFFF);
            m_previewText.setTextColor(0xDEFFFFFF);
        }
        else {
            m_applyText.setTextColor(0x4DFFFFFF);
            m_previewText.setTextColor(0x4DFFFFFF);
        }
    }
    /**
     * 更新已选
     * @param refresh_item 是否刷新列表
     */
    public void updateSelected(boolean refresh_item) {
        // With refresh_item true this relies on the adapter built by the first updateMedia call,
        // so it is only usable after onCreate.
        updateSelected();
        if (refresh_item) {
            m_gridviewAdapter.notifyDataSetChanged();
        }
    }
}
