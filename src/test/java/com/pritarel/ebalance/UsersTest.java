package com.pritarel.ebalance;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pritarel.ebalance.image.BitmapFileStore;
import com.pritarel.ebalance.model.UserInfo;
import com.pritarel.ebalance.model.WeightRecord;
import com.pritarel.ebalance.ui.MainActivity;
import com.pritarel.ebalance.ui.SetUserInfoActivity;
import com.pritarel.ebalance.ui.WeightActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Users from the main screen, and the weight history. */
public class UsersTest extends AppTestBase {

    private Bitmap photo() {
        return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    }

    /** The avatar on the page of the user with this name ("" for the new-user page). */
    private View avatar(MainActivity main, String name) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.weitht_users_vp);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            String shown = ((TextView) page.findViewById(R.id.user_info_name)).getText().toString();
            if (shown.equals(name) || (name.isEmpty() && shown.equals("添加用户"))) {
                return page.findViewById(R.id.user_info_img);
            }
        }
        throw new AssertionError("no page for " + name);
    }

    /** Taps the avatar on the page of the user with this name. */
    private SetUserInfoActivity openUser(MainActivity main, String name) throws Exception {
        Thread.sleep(310);
        avatar(main, name).performClick();
        SetUserInfoActivity set = next(SetUserInfoActivity.class);
        advance(50);
        return set;
    }

    private Intent choosePhoto(SetUserInfoActivity set, int choice, Intent result) throws Exception {
        click(set, R.id.set_head_img);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        shadowOf(set).receiveResult(request, Activity.RESULT_OK, result);
        return request;
    }

    private void save(SetUserInfoActivity set, String toast) throws Exception {
        click(set, R.id.set_save);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAUserWithCameraPhotoNameAndThePickers() throws Exception {
        MainActivity main = startMain();
        SetUserInfoActivity set = openUser(main, "");
        save(set, "请先设置头像");
        // A final denial of the camera is not asked again.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        click(set, R.id.set_head_img);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_pictures).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(set).getLastRequestedPermission();
        set.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(set).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = choosePhoto(set, R.id.take_pictures, new Intent().putExtra("data", photo()));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        save(set, "请输入姓名");
        type(set, R.id.set_name_et, "Bella");
        save(set, "请选择性别");
        click(set, R.id.set_sex_lay);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Scrolling the age picker that next leads to sets the age, not the sex.
        NumberPicker age = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.num_one);
        age.setValue(30);
        set.onValueChange(age, 25, 30);
        for (int i = 0; i < 3; i++) {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("男", text(set, R.id.set_sex_tv));
        assertEquals("30", text(set, R.id.set_age_tv));
        assertEquals("50.0", text(set, R.id.set_weight_tv));
        assertEquals("160", text(set, R.id.set_height_tv));
        save(set, "用户添加成功");
        assertTrue(set.isFinishing());

        advance(500);
        UserInfo bella = db().selector(UserInfo.class).where("user_name", "=", "Bella").findFirst();
        assertEquals("160", bella.getUser_height());
        assertEquals(160, BitmapFileStore.normalizeBitmap(photo()).getWidth());
        openUser(main, "Bella");
    }

    @Test
    public void swipeEditWithGalleryPhotoAndDelete() throws Exception {
        UserInfo alice = saveUser("Alice", "55.0", "165");
        UserInfo bob = saveUser("Bob", "70.0", "180");
        db().save(new WeightRecord(alice.getId(), "20261214000000", 56.5f));
        db().save(new WeightRecord(bob.getId(), "20261214000000", 72.0f));
        MainActivity main = startMain();
        assertEquals("72.0", text(main, R.id.weitht_tv));
        // A tap locks the avatar it hit, not the one of the page built last.
        openUser(main, "Bob").finish();
        assertFalse(avatar(main, "Bob").isEnabled());
        assertTrue(avatar(main, "Alice").isEnabled());
        ((ViewPager) main.findViewById(R.id.weitht_users_vp)).setCurrentItem(1);
        assertEquals("56.5", text(main, R.id.weitht_tv));

        SetUserInfoActivity set = openUser(main, "Alice");
        assertEquals("Alice", text(set, R.id.set_name_et));
        assertEquals("165", text(set, R.id.set_height_tv));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(BitmapFileStore.bitmapToBytes(photo())));
        assertEquals(Intent.ACTION_PICK, choosePhoto(set, R.id.select_photo, new Intent().setData(picked)).getAction());
        type(set, R.id.set_name_et, "Alicia");
        save(set, "修改成功");
        advance(500);
        assertEquals("Alicia", db().findById(UserInfo.class, alice.getId()).getUser_name());

        set = openUser(main, "Alicia");
        click(set, R.id.title_right_tv);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("用户已删除", ShadowToast.getTextOfLatestToast());
        advance(500);
        assertNull(db().findById(UserInfo.class, alice.getId()));
        assertEquals(1, db().selector(WeightRecord.class).findAll().size());
    }

    @Test
    public void theDialAndTheMenuOpenTheWeightHistory() throws Exception {
        UserInfo alice = saveUser("Alice", "55.0", "165");
        db().save(new WeightRecord(alice.getId(), "20261213000000", 57.0f));
        db().save(new WeightRecord(alice.getId(), "20261214000000", 56.5f));
        MainActivity main = startMain();
        click(main, R.id.weitht_progress_img);
        WeightActivity history = next(WeightActivity.class);
        assertEquals("目标体重：55.0 kg", text(history, R.id.weight_goal_tv));
        ListView list = (ListView) history.findViewById(R.id.weight_list);
        List<?> records = ((com.pritarel.ebalance.app.BaseListAdapter<?>) list.getAdapter()).list;
        assertEquals(2, records.size());
        assertEquals("20261214000000", ((WeightRecord) records.get(0)).getUser_weight_time());

        click(main, R.id.weitht_item);
        assertEquals(alice.getId(), shadowOf(app).getNextStartedActivity().getLongExtra("id", -1));
    }
}
