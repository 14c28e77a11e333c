/*
 * Hosts four tab fragments in one container and switches between them by hiding all of them and
 * then showing the selected one, or adding it the first time; the choice is tracked in
 * currentFragment. onClick resets every tab icon to its default image, marks the tapped icon as
 * checked and calls setSelection with its index from 0 to 3. On Android 6.0 and newer it asks for
 * storage and location permissions at startup when any are reported missing. The back key first
 * leaves the shelf fragment's edit mode; otherwise a second press within three seconds is needed
 * to close the activity.
 */
package com.dortara.momo.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortara.momo.R;
import com.dortara.momo.ui.fragment.BookSelfFragment;
import com.dortara.momo.ui.fragment.CategoryFragment;
import com.dortara.momo.ui.fragment.LiuPaiFragment;
import com.dortara.momo.ui.fragment.ShuChengFragment;
import com.dortara.momo.utils.PermissionHelper;
import com.dortara.momo.utils.ToastUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    public ImageView shelfTab;
    public ImageView storeTab;
    public ImageView categoryTab;
    public ImageView listTab;

    private FragmentManager fragmentManager;

    private BookSelfFragment bookSelfFragment;
    private ShuChengFragment shuChengFragment;
    private CategoryFragment categoryFragment;
    private LiuPaiFragment liuPaiFragment;
    /**
     * The fragment currently shown; onKeyDown checks it to decide whether back should end the
     * shelf's edit mode.
     */
    private Fragment currentFragment;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at zero, so
     * the first press always shows the hint.
     */
    private long lastBackTime = 0;

    private static final int REQUEST_PERMISSIONS = 1;

    static final String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        shelfTab = findViewById(R.id.iv_shujia);
        storeTab = findViewById(R.id.iv_shucheng);
        categoryTab = findViewById(R.id.iv_fenlei);
        listTab = findViewById(R.id.iv_shudan);

        fragmentManager = getSupportFragmentManager();
        // Shows the shelf fragment first; the tab icons are changed only in onClick.
        setSelection(0);

        shelfTab.setOnClickListener(this);
        storeTab.setOnClickListener(this);
        categoryTab.setOnClickListener(this);
        listTab.setOnClickListener(this);

        //权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(permissionHelper==null){
                permissionHelper = new PermissionHelper(this);
            }
            // The request is made only when permissionHelper reports missing permissions, and the
            // answer arrives in onRequestPermissionsResult under REQUEST_PERMISSIONS.
            if (permissionHelper.lacksPermissions(PERMISSIONS)){
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case REQUEST_PERMISSIONS:
                // Only the first entry of grantResults is examined, and an empty array, as happens
                // when the request is interrupted, also shows the toast.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    ToastUtil.show("请开启手机相关权限");
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the activity stays open after leaving edit mode.
            if (currentFragment instanceof BookSelfFragment && ((BookSelfFragment) currentFragment).isEditMode()) {
                ((BookSelfFragment) currentFragment).exitEditMode();
                return true;
            } else if (System.currentTimeMillis() - lastBackTime < 3000) {
                finish();
                return true;
            } else {
                Toast.makeText(this, "再按下返回键退出程序", Toast.LENGTH_LONG).show();
                lastBackTime = System.currentTimeMillis();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // All four icons are reset before the tapped one is marked, so only one tab looks
        // selected.
        shelfTab.setImageResource(R.drawable.tabbar_shujia_default);
        storeTab.setImageResource(R.drawable.tabbar_shucheng_default);
        categoryTab.setImageResource(R.drawable.tabbar_fenlei_default);
        listTab.setImageResource(R.drawable.tabbar_shudan_default);

        switch (view.getId()) {
            case R.id.iv_shujia:
                shelfTab.setImageResource(R.drawable.tabbar_shujia_checked);
                setSelection(0);
                break;
            case R.id.iv_shucheng:
                storeTab.setImageResource(R.drawable.tabbar_shucheng_checked);
                setSelection(1);
                break;
            case R.id.iv_fenlei:
                categoryTab.setImageResource(R.drawable.tabbar_fenlei_checked);
                setSelection(2);
                break;
            case R.id.iv_shudan:
                listTab.setImageResource(R.drawable.tabbar_shudan_checked);
                setSelection(3);
                break;
        }
    }

    private void setSelection(int position) {
        // All changes go into one transaction, so hiding the old fragment and showing the new one
        // are committed together.
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        // 先隐藏所有fragment；
        hideFragments(fragmentTransaction);

        switch (position) {
            case 0:
                // A fragment is created and added only the first time its tab is chosen; after
                // that the same instance is shown again.
                if (bookSelfFragment == null){
                    bookSelfFragment = new BookSelfFragment();
                    fragmentTransaction.add(R.id.fl_container, bookSelfFragment);
                } else {
                    fragmentTransaction.show(bookSelfFragment);
                }
                currentFragment = bookSelfFragment;
                break;
            case 1:
                if (shuChengFragment == null){
                    shuChengFragment = new ShuChengFragment();
                    fragmentTransaction.add(R.id.fl_container, shuChengFragment);
                } else {
                    fragmentTransaction.show(shuChengFragment);
                }
                currentFragment = shuChengFragment;
                break;
            case 2:
                if (categoryFragment == null){
                    categoryFragment = new CategoryFragment();
                    fragmentTransaction.add(R.id.fl_container, categoryFragment);
                } else {
                    fragmentTransaction.show(categoryFragment);
                }
                currentFragment = categoryFragment;
                break;
            case 3:
                if (liuPaiFragment == null){
                    liuPaiFragment = new LiuPaiFragment();
                    fragmentTransaction.add(R.id.fl_container, liuPaiFragment);
                } else {
                    fragmentTransaction.show(liuPaiFragment);
                }
                currentFragment = liuPaiFragment;
                break;
        }

        // commit is asynchronous, so the FragmentManager applies these changes later rather than
        // during this call.
        fragmentTransaction.commit();
    }

    /**
     * Fragments not yet created are skipped, since hide needs an instance.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (bookSelfFragment != null) {
            fragmentTransaction.hide(bookSelfFragment);
        }
        if (shuChengFragment != null) {
            fragmentTransaction.hide(shuChengFragment);
        }
        if (categoryFragment != null) {
            fragmentTransaction.hide(categoryFragment);
        }
        if (liuPaiFragment != null) {
            fragmentTransaction.hide(liuPaiFragment);
        }
    }

    /**
     * 在Fragment附加到Activity时回调，用于恢复对已有Fragment的引用
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each field is filled only while it is still null, so an attached fragment never replaces
        // one that setSelection already created, and the else-if chain assigns at most one field
        // per call.
        if (bookSelfFragment == null && fragment instanceof BookSelfFragment) {
            bookSelfFragment = (BookSelfFragment) fragment;
        } else if (shuChengFragment == null && fragment instanceof ShuChengFragment) {
            shuChengFragment = (ShuChengFragment) fragment;
        } else if (categoryFragment == null && fragment instanceof CategoryFragment) {
            categoryFragment = (CategoryFragment) fragment;
        } else if (liuPaiFragment == null && fragment instanceof LiuPaiFragment) {
            liuPaiFragment = (LiuPaiFragment) fragment;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
