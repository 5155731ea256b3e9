/*
 * Shows one user's goal weight and weight records. initData reads the goal from the intent and
 * queries the WeightRecord rows whose user_id matches the intent's id, ordered by
 * user_weight_time. It then fills the list through an adapter that shows each row's time above its
 * weight.
 */
package com.pritarel.ebalance.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pritarel.ebalance.R;
import com.pritarel.ebalance.app.BaseActivity;
import com.pritarel.ebalance.app.BaseListAdapter;
import com.pritarel.ebalance.app.MyApplication;
import com.pritarel.ebalance.model.WeightRecord;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 体重记录: the records of the user in extra "id", newest first, under the goal weight in
 * extra "goalWeight".
 */
public class WeightActivity extends BaseActivity {

    @ViewInject(R.id.weight_goal_tv)
    private TextView goalText;
    @ViewInject(R.id.weight_list)
    private ListView recordList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight);
    }

    @Override
    public void initViews() {
        setTitleRes(R.string.slidemenu_weight);
    }

    @Override
    public void initData() {
        // A missing goalWeight extra prints as "null".
        goalText.setText(getString(R.string.weight_goal) + getIntent().getStringExtra("goalWeight") + " kg");
        List<WeightRecord> records = null;
        try {
            // Passing true to orderBy sorts descending, which gives the newest-first order.
            records = x.getDb(MyApplication.getInstance().getDaoConfig()).selector(WeightRecord.class)
                    .where("user_id", "=", getIntent().getLongExtra("id", -1))
                    .orderBy("user_weight_time", true).findAll();
        } catch (DbException e) {
            // A database failure leaves records null, and the screen then shows an empty list.
            e.printStackTrace();
        }
        recordList.setAdapter(new BaseListAdapter<WeightRecord>(
                records == null ? new ArrayList<WeightRecord>() : records, this) {
            @Override
            public View getItemView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given; the built-in two-line layout supplies
                // text1 and text2.
                View row = convertView != null ? convertView
                        : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                WeightRecord record = list.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(record.getUser_weight_time());
                ((TextView) row.findViewById(android.R.id.text2)).setText(record.getUser_weight_value() + " kg");
                return row;
            }
        });
    }

    /**
     * The screen has nothing to listen for.
     */
    @Override
    public void initListeners() {
    }
}
