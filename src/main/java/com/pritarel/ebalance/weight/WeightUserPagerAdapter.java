/*
 * Builds one swipeable page per user, showing the avatar, name, height and BMI, with left and
 * right arrows that hide at the ends of the list. Each instantiateItem call inflates a fresh page
 * and lets xUtils inject its views into the annotated fields. It then fills those views from the
 * user at that position and wires the avatar and BMI hint to report taps to the
 * ItemActionListener. The page view is returned as its own key, which destroyItem removes and
 * isViewFromObject matches by identity.
 */
package com.pritarel.ebalance.weight;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.custom.ItemActionListener;
import com.pritarel.ebalance.model.UserInfo;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class WeightUserPagerAdapter extends PagerAdapter {
    private Context context;
    private List<UserInfo> users;
    @ViewInject(R.id.user_info_img)
    private ImageView avatarImage;
    @ViewInject(R.id.user_info_name)
    private TextView nameText;
    @ViewInject(R.id.user_info_bmi_)
    private TextView bmiHintText;
    @ViewInject(R.id.user_info_bmi)
    private TextView bmiText;
    @ViewInject(R.id.user_info_bmi__)
    private TextView bmiTitleText;
    @ViewInject(R.id.user_info_height_)
    private TextView heightUnitText;
    @ViewInject(R.id.user_info_height)
    private TextView heightText;
    @ViewInject(R.id.user_info_left)
    private ImageView leftArrowImage;
    @ViewInject(R.id.user_info_right)
    private ImageView rightArrowImage;
    /**
     * Must be set before any page's avatar or BMI hint is tapped, because the click handlers call
     * it with no null check.
     */
    private ItemActionListener itemClickListener;


    public WeightUserPagerAdapter(Context context, List<UserInfo> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        // A null user list and an empty one both give zero pages.
        return (users != null && users.size() > 0) ? users.size() : 0;
    }

    public void setItemClickListener(ItemActionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemContainer = LayoutInflater.from(context).inflate(R.layout.weight_user_item, null, false);
        // Injection rebinds every annotated field to views inside this page, so the code below
        // edits this page only.
        x.view().inject(this, itemContainer);
        UserInfo user = this.users.get(position);
        // For a user with an empty name, the height and BMI views are hidden, and the name and
        // avatar keep what the layout defines.
        if ("".equals(user.getUser_name())) {
            //新建标志
            heightText.setVisibility(View.GONE);
            heightUnitText.setVisibility(View.GONE);
            bmiText.setVisibility(View.GONE);
            bmiHintText.setVisibility(View.GONE);
            bmiTitleText.setVisibility(View.GONE);
        } else {
            heightText.setText(user.getUser_height());
            bmiText.setText(user.getUser_bmi());
            nameText.setText(user.getUser_name());
            byte[] img = user.getUser_img();
            avatarImage.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        }
        // With three users, page 0 hides the left arrow, page 2 hides the right, and page 1 shows
        // both; a single user hides both.
        if (position == users.size() - 1) {
            rightArrowImage.setVisibility(View.GONE);
        }
        if (position == 0) {
            leftArrowImage.setVisibility(View.GONE);
        }
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Block repeated clicks for five seconds. The tapped view is used, since the
                // fields hold the views of the page built last.
                v.setEnabled(false);
                v.setClickable(false);
                // The Handler is made on the thread running the click, so the view is re-enabled
                // there after 5000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        v.setClickable(true);
                    }
                }, 5000);
                itemClickListener.onItemShow(v, position);
            }
        });
        // Tapping the BMI hint gets the same five-second lock and reports the same position as
        // tapping the avatar.
        bmiHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                v.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        v.setClickable(true);
                    }
                }, 5000);
                itemClickListener.onItemShow(v, position);
            }
        });
        container.addView(itemContainer);
        return itemContainer;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
