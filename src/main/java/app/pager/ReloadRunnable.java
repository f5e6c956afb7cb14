/*
 * Calls the fragment's deleteVehicle with the id kept by ReloadClickListener.
 */
package app.pager;

class ReloadRunnable implements Runnable {
    final ReloadClickListener outer;
    ReloadRunnable(ReloadClickListener outer) { this.outer = outer; }
    @Override
    public void run() {
        outer.fragment.deleteVehicle(outer.vehicleId);
    }
}
