/*
 * Lets the user create, edit or delete a profile made of a head photo, name, sex, age, weight and
 * height, stored through an xUtils DbManager. Sex, age, weight and height are chosen in a chain of
 * NumberPicker dialogs that step forward or back through the four types. As a picker moves, the
 * choice is written into a string field and its TextView. The head image comes back through
 * onActivityResult from a HeadPhotoPicker camera or gallery request, and a denied camera
 * permission can be asked for again in onRequestPermissionsResult. When a UserInfo arrives over
 * EventBus, its values fill the form and Save updates that row instead of inserting one; adding,
 * updating and deleting each post an action string on EventBus afterwards.
 */
package com.pritarel.ebalance.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.app.MyApplication;
import com.pritarel.ebalance.model.UserInfo;
import com.pritarel.ebalance.model.WeightRecord;
import com.pritarel.ebalance.image.AppUtils;
import com.pritarel.ebalance.image.BitmapFileStore;
import com.pritarel.ebalance.image.HeadPhotoPicker;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 添加或修改用户信息的界面
 *
 * @ClassName: SetUserInfoActivity.java
 */
public class SetUserInfoActivity extends BaseActivity implements NumberPicker.OnValueChangeListener {

    /**
     * 在xutils3中的注入，简单的用法，可以直接用@ViewInject注解来进行注入
     */
    @ViewInject(R.id.set_head_img)
    private ImageView headImageView;
    @ViewInject(R.id.set_name_et)
    private EditText nameEditText;
    @ViewInject(R.id.set_sex_tv)
    private TextView sexTextView;
    @ViewInject(R.id.set_age_tv)
    private TextView ageTextView;
    @ViewInject(R.id.set_weight_tv)
    private TextView weightTextView;
    @ViewInject(R.id.set_height_tv)
    private TextView heightTextView;

    /**
     * Shows the camera or gallery choice for the head image; created in initData, and asked to
     * open the camera once camera permission is granted.
     */
    private HeadPhotoPicker photoPicker;
    /**
     * URI of the latest picked or captured image; for a camera result without a URI it is set from
     * the MediaStore insert instead.
     */
    private Uri imageUri;
    /**
     * Image that will be saved; Save refuses to continue while it is null. Set from a camera or
     * gallery result, or decoded from the stored bytes of a user being edited.
     */
    private Bitmap headBitmap;
    /**
     * Chosen values are kept as strings and stored as they are; an empty string means not chosen
     * yet, and Save rejects that with a toast for the field.
     */
    private String userName = "";
    private String userSex = "";
    private String userAge = "";
    private String userWeight = "";
    private String userHeight = "";

    // -----专门为Picker定义的变量
    private String pickerTitle;
    /**
     * onValueChange reads this to decide which field a picker scroll rewrites; each dialog sets it
     * to its own type.
     */
    private int pickerType = 0;//弹出的类型，0是性别，1是年龄，2是体重，3是身高
    /**
     * Pickers from the layout of the dialog now showing; each showPickerDialog call inflates a new
     * layout and replaces all three, so updateFieldText reads the visible dialog.
     */
    private NumberPicker firstPicker;
    private NumberPicker secondPicker;
    private NumberPicker thirdPicker;
    /**
     * The type values are also the step order of the dialog chain: Next moves from 0 toward 3 and
     * Previous from 3 back toward 0.
     */
    public static final int SEX_TYPE = 0;
    public static final int AGE_TYPE = 1;
    public static final int WEIGHT_TYPE = 2;
    public static final int HEIGHT_TYPE = 3;

    /**
     * Stays null for a new profile; onEventMainThread sets it when editing, which turns Save from
     * an insert into an update and lets Delete act.
     */
    private UserInfo userInfo; // 如果是要更新用户，所要更新的用户对象

    /**
     * Posted as plain String events on EventBus after a change, for subscribers to String events.
     */
    public static String ACTION_ADD_USER = "com.pritarel.ebalance.ui.SetUserInfoActivity.add";
    public static String ACTION_UPDATE_USER = "com.pritarel.ebalance.ui.SetUserInfoActivity.update";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_info);
    }

    @Override
    public void initViews() {
        setTitleRes(R.string.setuserinfoactivity_title);
        // Delete asks for confirmation only when a user was loaded for editing; with no loaded
        // user it only shows a hint toast.
        setRightAction(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo != null) {
                    new AlertDialog.Builder(SetUserInfoActivity.this).setMessage(R.string.delete_user_hint)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Removes the user's weight records (rows whose user_id
                                        // equals the user's id) before the user row itself; on a
                                        // DbException the activity stays open with a failure
                                        // toast.
                                        DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
                                        List<WeightRecord> list = db.selector(WeightRecord.class).where("user_id", "=", userInfo.getId()).findAll();
                                        if (list != null && list.size() > 0) {
                                            db.delete(list);
                                        }
                                        // 删除操作
                                        db.delete(userInfo);
                                        showToast(getString(R.string.delete_user_success));
                                        // Deleting posts ACTION_ADD_USER, the same event a newly
                                        // added profile sends.
                                        EventBus.getDefault().post(ACTION_ADD_USER);
                                        finish();
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                        showToast(getString(R.string.request_failure));
                                    }
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    showToast(getString(R.string.no_user_info));
                }
            }
        });
    }

    @Override
    public void initData() {
        // EventBus registration starts here and ends in onDestroy, so UserInfo events are received
        // only between the two.
        photoPicker = new HeadPhotoPicker(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Handles taps on the listed ids; each picker row opens the dialog chain at its own step.
     */
    @Event({R.id.set_cancel, R.id.set_head_img, R.id.set_sex_lay, R.id.set_age_lay, R.id.set_weight_lay,
            R.id.set_height_lay, R.id.set_save, 2131624170})
    private void onTestClick(View v) {
        switch (v.getId()) {
            case R.id.set_head_img:
                photoPicker.show();
                break;
            case R.id.set_cancel:
                onBackPressed();
                break;
            case R.id.set_sex_lay:
                showPickerDialog(SEX_TYPE);
                pickerType = SEX_TYPE;
                break;
            case R.id.set_age_lay:
                showPickerDialog(AGE_TYPE);
                pickerType = AGE_TYPE;
                break;
            case R.id.set_weight_lay:
                showPickerDialog(WEIGHT_TYPE);
                pickerType = WEIGHT_TYPE;
                break;
            case R.id.set_height_lay:
                showPickerDialog(HEIGHT_TYPE);
                pickerType = HEIGHT_TYPE;
                break;
            case R.id.set_save:
                // Checks run in a fixed order: head image, name, sex, age, weight, height; the
                // first missing one shows its toast and the save stops.
                userName = nameEditText.getText().toString().trim();
                if (headBitmap == null) {
                    showToast(getString(R.string.set_head_img_first));
                    return;
                }
                if (AppUtils.isEmpty(userName)) {
                    showToast(getString(R.string.user_name_null));
                    return;
                }
                if (AppUtils.isEmpty(userSex)) {
                    showToast(getString(R.string.gender_null));
                    return;
                }
                if (AppUtils.isEmpty(userAge)) {
                    showToast(getString(R.string.user_age_null));
                    return;
                }
                if (AppUtils.isEmpty(userWeight)) {
                    showToast(getString(R.string.target_weight_null));
                    return;
                }
                if (AppUtils.isEmpty(userHeight)) {
                    showToast(getString(R.string.user_height_null));
                    return;
                }
                // Any DbException from the insert or update shows the same-name message and keeps
                // the activity open; only a successful write reaches finish().
                try {
                    if (userInfo == null) {
                        DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
                        // The image is stored as bytes produced by BitmapFileStore, next to the
                        // five string values.
                        db.saveOrUpdate(new UserInfo(userName, BitmapFileStore.bitmapToBytes(headBitmap), userSex, userAge, userWeight, userHeight));
                        showToast(getString(R.string.add_user_success));
                        EventBus.getDefault().post(ACTION_ADD_USER);
                    } else {
                        // Editing changes the loaded object in place and writes it back with
                        // update, rather than creating a new row.
                        userInfo.setUser_img(BitmapFileStore.bitmapToBytes(headBitmap));
                        userInfo.setUser_name(userName);
                        userInfo.setUser_sex(userSex);
                        userInfo.setUser_age(userAge);
                        userInfo.setUser_weight(userWeight);
                        userInfo.setUser_height(userHeight);
                        DbManager db = x.getDb(MyApplication.getInstance().getDaoConfig());
                        db.update(userInfo);
                        showToast(getString(R.string.update_user_success));
                        EventBus.getDefault().post(ACTION_UPDATE_USER);
                    }
                } catch (DbException e) {
                    showToast(getString(R.string.user_name_same));
                    return;
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one dialog for the given step. Next (Done on height) stores the current picker value
     * and opens type+1, and Previous stores it and opens type-1. Because both buttons store the
     * value, going back keeps what was picked. On sex the Previous label is empty, and after Done
     * type+1 is 4, so the chain ends there.
     */
    private void showPickerDialog(final int type) {
        pickerType = type;
        View pickerLayout = LayoutInflater.from(this).inflate(R.layout.temp_picker, null);
        firstPicker = (NumberPicker) pickerLayout.findViewById(R.id.num_one);
        firstPicker.setOnValueChangedListener(this);
        secondPicker = (NumberPicker) pickerLayout.findViewById(R.id.num_two);
        secondPicker.setOnValueChangedListener(this);
        thirdPicker = (NumberPicker) pickerLayout.findViewById(R.id.num_three);
        thirdPicker.setOnValueChangedListener(this);
        if (type == WEIGHT_TYPE) {
            pickerLayout.findViewById(R.id.num_one_).setVisibility(View.VISIBLE);
        }
        String nextText = getString(R.string.next);
        String previousText = getString(R.string.previous);
        final String previous;
        final String next;
        if (type == SEX_TYPE) {
            previous = "";
        } else {
            previous = previousText;
        }
        if (type == HEIGHT_TYPE) {
            next = getString(R.string.done);
        } else {
            next = nextText;
        }
        // Must run before setTitle, because it fills pickerTitle for this type.
        initPicker(type);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(pickerTitle);
        builder.setView(pickerLayout);
        builder.setPositiveButton(next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateFieldText(type);
                dialog.dismiss();
                if (type + 1 < 4) {
                    showPickerDialog(type + 1);
                }
            }
        });
        builder.setNegativeButton(previous, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateFieldText(type);
                dialog.dismiss();
                if (type - 1 > -1) {
                    showPickerDialog(type - 1);
                }
            }
        });
        builder.show();
    }

    // 更新上一个TextView的文字，或者是显示的值
    private void updateFieldText(int type) {
        switch (type) {
            case SEX_TYPE:
                if (firstPicker.getValue() == 0) {
                    userSex = getString(R.string.male);
                } else {
                    userSex = getString(R.string.female);
                }
                sexTextView.setText(userSex);
                break;
            case AGE_TYPE:
                userAge = String.valueOf(firstPicker.getValue());
                ageTextView.setText(userAge);
                break;
            case WEIGHT_TYPE:
                userWeight = firstPicker.getValue() + "." + secondPicker.getValue();
                weightTextView.setText(userWeight);
                break;
            case HEIGHT_TYPE:
                userHeight = String.valueOf(firstPicker.getValue());
                heightTextView.setText(userHeight);
                break;
        }
    }

    /**
     * Sets the range, starting value and title for each type from the current field. Defaults when
     * a field is empty: age 25 (range 1–120), weight 50.0 (0–300 plus a 0–9 tenth), height 160
     * (0–250). Sex starts on male when the stored text is "男", "male" or empty; any other text
     * starts on female.
     */
    private void initPicker(int type) {
        int rid;
        switch (type) {
            case SEX_TYPE:
                firstPicker.setVisibility(View.VISIBLE);
                if (userSex == null) {
                    userSex = "";
                }
                firstPicker.setDisplayedValues(new String[]{getString(R.string.male), getString(R.string.female)});
                firstPicker.setMaxValue(1);
                firstPicker.setMinValue(0);
                if ("男".equals(userSex) || "male".equals(userSex) || "".equals(userSex)) {
                    firstPicker.setValue(0);
                } else {
                    firstPicker.setValue(1);
                }
                rid = R.string.set_sex_tv;
                break;
            case AGE_TYPE:
                firstPicker.setVisibility(View.VISIBLE);
                firstPicker.setMaxValue(120);
                firstPicker.setMinValue(1);
                if (userAge == null || "".equals(userAge)) {
                    firstPicker.setValue(25);
                } else {
                    firstPicker.setValue(Integer.parseInt(userAge));
                }
                rid = R.string.set_age_tv;
                break;
            case WEIGHT_TYPE:
                firstPicker.setVisibility(View.VISIBLE);
                firstPicker.setMaxValue(300);
                firstPicker.setMinValue(0);
                secondPicker.setVisibility(View.VISIBLE);
                secondPicker.setMaxValue(9);
                secondPicker.setMinValue(0);
                if (userWeight == null || "".equals(userWeight)) {
                    firstPicker.setValue(50);
                    secondPicker.setValue(0);
                } else {
                    // A stored weight such as "62.5" splits on the dot into 62 and 5 for the two
                    // pickers.
                    String[] temps = userWeight.split("\\.");
                    firstPicker.setValue(Integer.parseInt(temps[0]));
                    secondPicker.setValue(Integer.parseInt(temps[1]));
                }
                thirdPicker.setVisibility(View.VISIBLE);
                // The third picker only carries the unit label for weight.
                thirdPicker.setDisplayedValues(new String[]{"kg"});
                rid = R.string.set_weight_tv;
                break;
            case HEIGHT_TYPE:
                firstPicker.setVisibility(View.VISIBLE);
                firstPicker.setMaxValue(250);
                firstPicker.setMinValue(0);
                if (userHeight == null || "".equals(userHeight)) {
                    firstPicker.setValue(160);
                } else {
                    firstPicker.setValue(Integer.parseInt(userHeight));
                }
                secondPicker.setVisibility(View.VISIBLE);
                // For height the second picker only carries the unit label.
                secondPicker.setDisplayedValues(new String[]{"cm"});
                rid = R.string.set_height_tv;
                break;
            default:
                return;
        }
        // An unknown type returns before this line, leaving the previous title in place.
        pickerTitle = getString(rid);
    }

    /**
     * Request code matched in onRequestPermissionsResult and reused there when camera permission
     * is asked for again.
     */
    public static final int PERMISSION_REQUEST_CODE = 4;

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // When permission is granted the camera opens; when it is denied, camera
                // permission is requested again with the same code, unless the system no longer
                // asks (the denial is then final) or the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    photoPicker.openCamera();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                            PERMISSION_REQUEST_CODE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Ignores cancelled results and results without an Intent. When the Intent carries a URI, the
     * image is decoded from it with inSampleSize 4, a quarter of each side, and then normalized. A
     * camera result without a URI falls back to the Bitmap in the "data" extra, which is shown and
     * inserted into MediaStore to obtain a URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (data == null) {
            return;
        }

        imageUri = data.getData();
        if (imageUri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            try {
                InputStream is = getContentResolver().openInputStream(imageUri);
                // An IOException here is only logged and leaves headBitmap as it was.
                headBitmap = BitmapFileStore.normalizeBitmap(BitmapFactory.decodeStream(is, null, options));
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        switch (requestCode) {
            case HeadPhotoPicker.REQUEST_CAMERA: {

                if (imageUri == null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bitmap = (Bitmap) extras.get("data");
                        headBitmap = BitmapFileStore.normalizeBitmap(bitmap);
                        headImageView.setImageBitmap(headBitmap);
                        String uriStr = MediaStore.Images.Media.insertImage(getContentResolver(), headBitmap, null, null);
                        imageUri = Uri.parse(uriStr);
                    } else {
                        Toast.makeText(getApplicationContext(), "err****",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    headImageView.setImageBitmap(headBitmap);
                }
                break;
            }
            // A gallery pick was already decoded from its URI above, so this case only shows it.
            case HeadPhotoPicker.REQUEST_PICK: {
                headImageView.setImageBitmap(headBitmap);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the form from a posted UserInfo and ignores null or nameless events. Setting
     * this.userInfo makes Save update that row and Delete remove it. The stored image bytes are
     * decoded back into headBitmap, so Save passes its image check without a new photo.
     */
    @Subscribe
    public void onEventMainThread(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        if (AppUtils.isEmpty(userInfo.getUser_name())) {
            return;
        }
        this.userInfo = userInfo;
        userName = userInfo.getUser_name();
        userAge = userInfo.getUser_age();
        byte[] imgBytes = userInfo.getUser_img();
        headBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        userSex = userInfo.getUser_sex();
        userWeight = userInfo.getUser_weight();
        userHeight = userInfo.getUser_height();
        headImageView.setImageBitmap(headBitmap);
        nameEditText.setText(userName);
        ageTextView.setText(userAge);
        sexTextView.setText(userSex);
        weightTextView.setText(userWeight);
        heightTextView.setText(userHeight);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on every scroll of any of the three pickers, so the field and its TextView follow the
     * picker live, even if the dialog is then closed without a button.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updateFieldText(pickerType);
    }

    @Override
    public void initListeners() {

    }
}
