/*
 * Lists support cases as rows with id, title and content, and opens SupportCaseActivity for a
 * tapped case. RecyclerView inflates vh_support_item in onCreateViewHolder and binds through
 * bindCase to SupportCaseViewHolder.bind. updateCases replaces the contents and redraws every row.
 */
package my.com.valletra.fobotire2.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.SupportCaseActivity;
import my.com.valletra.fobotire2.models.Support;

public class SupportCaseAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces this with the list it is given, and updateCases then clears and
     * refills that same list object.
     */
    private List<Support>   cases = new ArrayList<>();
    private Context         context;

    public SupportCaseAdapter(Context context, List cases){
        this.context    = context;
        this.cases      = cases;
    }

    public class SupportCaseViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvId)        TextView tvId;
        @BindView(R.id.tvTitle)     TextView tvTitle;
        @BindView(R.id.tvContent)   TextView tvContent;
        @BindView(R.id.rlItem)      RelativeLayout rlItem;

        public SupportCaseViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        public void bind(final Support support){

            // A null entry leaves the row's texts and click handler as the last bind set them.
            if (support!=null){
                Log.e("SupportCaseAdapter", "bind: "+support.getSupportId()+" "+support.getTitle());
                tvId.setText(String.valueOf(support.getSupportId()));
                tvTitle.setText(support.getTitle());
                tvContent.setText(support.getContent());

                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The next screen identifies the case by the supportId extra, passed as
                        // text. The intent is built with the application's current activity but
                        // started through the adapter's context.
                        Intent i = new Intent(FoboApplication.instance.getCurrentActivity(), SupportCaseActivity.class);
                        i.putExtra("supportId",String.valueOf(support.getSupportId()));
                        context.startActivity(i);
                    }
                });

            }

        }

    }

    /**
     * pos must lie within cases, or the list lookup throws.
     */
    public void bindCase(SupportCaseViewHolder viewHolder, int pos) {

        viewHolder.bind(cases.get(pos));

    }

    @Override
    public SupportCaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vh_support_item, parent, false);
        return (new SupportCaseViewHolder(view));
    }

    /**
     * Logs the new size and contents at error level, then empties and refills the adapter's list
     * and redraws it.
     */
    public void updateCases(List caseList){
        Log.e("SupportCaseAdapter", "updateAdapter: mCaseList size = "+ caseList.size()+" "+caseList);
        cases.clear();
        cases.addAll(caseList);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return cases.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCase((SupportCaseViewHolder) holder, position);
    }

}
