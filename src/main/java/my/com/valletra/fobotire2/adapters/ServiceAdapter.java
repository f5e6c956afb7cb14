/*
 * Shows a list of Service records as rows with the item name, the next service date and an alarm
 * icon, and turns a long press on a row into an edit-or-delete menu. RecyclerView calls
 * onCreateViewHolder to inflate vh_service_item, and onBindViewHolder passes through bindService
 * to ServiceViewHolder.bind for the service at that position. Edits and deletions are not applied
 * to the list here. They go to the ServiceActionListener, and the owner pushes new contents back
 * through updateServices, which redraws every row.
 */
package my.com.valletra.fobotire2.adapters;

import app.dialog.AddServiceDialog;
import app.document.DialogManager;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Service;

public class ServiceAdapter extends RecyclerView.Adapter {

    private List<Service>     mServiceList = new ArrayList<>();
    private boolean           bEnabled = false;
    /**
     * Formats next-service times as day/month/year and is shared by every holder, which reaches it
     * through the enclosing adapter.
     */
    private DateFormat        mDTFormatter = new SimpleDateFormat("dd/MM/yyyy");
    private Activity          mActivity;
    private ServiceActionListener listener;

    public ServiceAdapter(Activity act, ArrayList serviceLists, boolean enable,
                          ServiceActionListener listener){
        mServiceList    = serviceLists;
        mActivity       = act;
        this.listener   = listener;
        bEnabled        = enable;
    }

    /**
     * Inner rather than static, so bind can read the adapter's activity, formatter and listener.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.rlServiceItem)   RelativeLayout rlServiceItem;
        @BindView(R.id.tvServiceName)   TextView       tvServiceName;
        @BindView(R.id.tvServiceData)   TextView       tvServiceData;
        @BindView(R.id.ivAlarmAlert)    ImageView      ivAlarmAlert;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        public void bind(final Service service){

            // A null service leaves the row's texts, icon and long-press handler as the last bind
            // set them.
            if (service!=null){
                String serDate = "";
                // getNextService holds seconds, and zero or less means no date, which leaves the
                // date text empty. A positive value is multiplied by 1000 because Date takes
                // milliseconds.
                if (service.getNextService() > 0){
                    serDate = mDTFormatter.format(new Date(service.getNextService() * 1000));
                }
                tvServiceName.setText(service.getItem());
                tvServiceData.setText(serDate);

                // The icon needs both a next date and an alertBefore of zero or more. INVISIBLE
                // rather than GONE keeps the row's layout the same whether or not the icon shows.
                if (service.getNextService() > 0 && service.getAlertBefore()>=0)
                    ivAlarmAlert.setVisibility(View.VISIBLE);
                else
                    ivAlarmAlert.setVisibility(View.INVISIBLE);

                // The handler is set again on every bind, so a recycled row always acts on the
                // service it now shows.
                rlServiceItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        String[] stringItems = new String[]{mActivity.getString(R.string.option_edit_service),mActivity.getString(R.string.delete)};

                        AlertDialog.Builder options = new AlertDialog.Builder(mActivity);
                        options.setTitle(service.getItem());
                        // The option index follows the order of stringItems: 0 is edit and 1 is
                        // delete.
                        options.setItems(stringItems, (optionsDialog, item) -> {

                            if (item == 0) { // edit service

                                // The service saved in the dialog goes straight to the listener,
                                // and the adapter's own list is not changed here.
                                DialogManager.showAddServiceDialog(mActivity, mActivity.getString(R.string.edit_service), service, new AddServiceDialog.ServiceSaveListener() {
                                    @Override
                                    public void saveService(Service service) {
                                        listener.onServiceDone(service);
                                    }
                                });
                            } else if (item == 1) { // delete service

                                // onDelete runs only from the confirm button. The cancel button
                                // has no handler and just closes the dialog.
                                DialogManager.showConfirmDialog(mActivity, mActivity.getString(R.string.delete_case_title),
                                        mActivity.getString(R.string.delete_service_message), mActivity.getString(R.string.confirm),
                                        mActivity.getString(R.string.cancel), (confirmDialog, which) -> {

                                            listener.onDelete(service);

                                        }, null);
                            }

                        });
                        options.show();

                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

            }


        }

    }


    public interface ServiceActionListener{
        void   onDelete(Service service);
        void   onServiceDone(Service newservice);
    }

    public void bindService(ServiceViewHolder viewHolder, int pos) {

        viewHolder.bind(mServiceList.get(pos));

    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vh_service_item, parent, false);
        return (new ServiceViewHolder(view));
    }

    /**
     * Changing the flag redraws every row.
     */
    public void setEnabled(boolean enable){
        bEnabled = enable;
        notifyDataSetChanged();
    }

    /**
     * The given items are copied into the adapter's own list after that list is cleared, and then
     * the whole list is redrawn.
     */
    public void updateServices(ArrayList serviceList){
        Log.e("ServiceAdapter", "updateAdapter: triggered mServiceList size = "+ serviceList.size());
        mServiceList.clear();
        mServiceList.addAll(serviceList);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mServiceList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindService((ServiceViewHolder) holder, position);
    }

}
