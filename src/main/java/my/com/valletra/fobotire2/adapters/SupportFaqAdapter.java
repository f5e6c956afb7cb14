/*
 * Lists FAQ entries as rows of text and passes the url of a tapped entry to a FaqClickListener.
 * Each entry is a map with item and url keys. RecyclerView inflates vh_faq_item and binds through
 * bindFaq to SupportFaqViewHolder.bind. The list given to the constructor is used as it is, with
 * no copy and no method that replaces it.
 */
package my.com.valletra.fobotire2.adapters;

import android.content.Context;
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
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobotire2.R;

public class SupportFaqAdapter extends RecyclerView.Adapter {

    /**
     * Raw maps: item must hold a CharSequence and url a String, or the casts in bind and in the
     * click handler throw.
     */
    private List<HashMap>   faqs                = new ArrayList<>();
    private Context         context;
    private FaqClickListener listener;

    public SupportFaqAdapter(Context context, List faqs, FaqClickListener listener){
        this.context    = context;
        this.faqs       = faqs;
        this.listener   = listener;
    }

    public class SupportFaqViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvItem)          TextView       tvItem;
        @BindView(R.id.rlItem)          RelativeLayout rlItem;

        public SupportFaqViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        public void bind(final HashMap faq){

            // A null map leaves the row's text and click handler as the last bind set them.
            if (faq!=null){
                tvItem.setText((CharSequence) faq.get("item"));

                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.e("SupportFaqAdapter", "onClick: "+(String)faq.get("url"));

                        // The url goes to the listener unchanged, including null when the key is
                        // absent.
                        listener.onFaqClicked((String)faq.get("url"));

                    }
                });

            }

        }

    }

    public void bindFaq(SupportFaqViewHolder viewHolder, int pos) {

        viewHolder.bind(faqs.get(pos));

    }

    @Override
    public SupportFaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vh_faq_item, parent, false);
        return (new SupportFaqViewHolder(view));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder, and with it bindFaq, is never called
        // for it.
        return faqs != null ? faqs.size() : 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFaq((SupportFaqViewHolder) holder, position);
    }

    public interface FaqClickListener{
        void onFaqClicked(String url);
    }
}
