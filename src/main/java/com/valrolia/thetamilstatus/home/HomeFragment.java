/*
 * Shows one titled section of status cards. setData must run before the view is created, supplying
 * the title and the list. onCreateView adds one CardFragment per status into a single container
 * through a child transaction and hides the "more" link when there are fewer than five statuses.
 * That link opens TypeActivity with the title passed as the "type" extra.
 */
package com.valrolia.thetamilstatus.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.type.TypeActivity;

import java.util.List;

public class HomeFragment extends Fragment {
    List<Status> statuses;
    String type;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post, container, false);
        TextView typeView = view.findViewById(R.id.type);
        TextView moreView = view.findViewById(R.id.more);
        typeView.setText(type);
        View frameLayout = view.findViewById(R.id.frameLayout_post);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        try {
            for (Status status : statuses) {
                CardFragment fragment = new CardFragment();
                fragment.setData(status);
                transaction.add(frameLayout.getId(), fragment);
            }
            // For example, 3 statuses hide the link, while 5 or more keep it; a null list throws
            // in the loop first, so this check is skipped and the link stays visible.
            if (statuses.size() < 5) {
                moreView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        // The commit comes after the try, so any cards added before an exception are still shown.
        transaction.commit();

        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TypeActivity.class).putExtra("type", type));
            }
        });

        return view;
    }

    /**
     * Plain references only; nothing here is written to the saved-state Bundle.
     */
    public void setData(String type, List<Status> statuses) {
        this.type = type;
        this.statuses = statuses;
    }
}
