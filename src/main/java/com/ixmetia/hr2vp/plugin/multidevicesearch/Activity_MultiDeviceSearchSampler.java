package com.ixmetia.hr2vp.plugin.multidevicesearch;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearchResult;
import com.ixmetia.hr2vp.plugin.ANTHrReceiver;
import com.ixmetia.hr2vp.plugin.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Searches ANT+ devices of the types given in the bundle extra, lists them, and on a tap stores the
 * chosen device number where the game reads it (ANTHrReceiver), then closes.
 */
public class Activity_MultiDeviceSearchSampler extends Activity {
    public static final String EXTRA_KEY_MULTIDEVICE_SEARCH_BUNDLE = "bike.bipr.hrservice.multidevicesearch.bundle";
    public static final String FILTER_KEY = "bike.bipr.hrservice.multidevicesearch.filter";

    private MultiDeviceSearch mSearch;
    private final List<MultiDeviceSearchResult> mFound = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_device_search);
        Bundle args = getIntent().getBundleExtra(EXTRA_KEY_MULTIDEVICE_SEARCH_BUNDLE);
        EnumSet<DeviceType> filter = (EnumSet<DeviceType>) args.getSerializable(FILTER_KEY);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.found_devices);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(mFound.get(position)));

        mSearch = new MultiDeviceSearch(this, filter, new MultiDeviceSearch.SearchCallbacks() {
            @Override
            public void onDeviceFound(MultiDeviceSearchResult device) {
                Log.d("HR2VP plugin ", "ANT+ device found " + device.getAntDeviceNumber());
                mFound.add(device);
                mAdapter.add(device.getDeviceDisplayName() + " - " + device.getAntDeviceType() + " " + device.getAntDeviceNumber());
            }
        });
    }

    private void choose(MultiDeviceSearchResult device) {
        ANTHrReceiver receiver = ANTHrReceiver.instance;
        int number = device.getAntDeviceNumber();
        switch (device.getAntDeviceType()) {
            case HEARTRATE:
                receiver.numId = number;
                ANTHrReceiver.HRTrouve = 1;
                break;
            case BIKE_CADENCE:
            case BIKE_SPDCAD:
                receiver.numIdCadence = number;
                ANTHrReceiver.cadenceTrouve = 1;
                break;
            case BIKE_POWER:
            case FITNESS_EQUIPMENT:
                receiver.numIdPower = number;
                ANTHrReceiver.powerTrouve = 1;
                break;
            case STRIDE_SDM:
                receiver.numIdStride = number;
                ANTHrReceiver.strideTrouve = 1;
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mSearch != null) {
            mSearch.close();
        }
        super.onDestroy();
    }
}
