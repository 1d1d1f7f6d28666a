/*
 * Turns button presses and taps on the InputMidView pad into Android key codes and sends them to
 * the device currently selected in MainActivity. When the activity is created, getMiStatus fetches
 * a JSONP list of addresses into miDeviceList. Each press goes through onClick or
 * onInputMidListener to sendKeyEvent. If the current device's ip matches an entry in that list,
 * the key is mapped to a word and sent as an HTTP GET to that entry; otherwise it becomes a
 * "keyevent" Command passed to MainActivity.sendCommand. Until the list arrives, or if its fetch
 * fails, every key takes the Command path.
 */
package com.telnedor.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnedor.data.Command;
import com.telnedor.data.RemoteDevice;
import com.telnedor.mobile.Beans.MiDevice;
import com.telnedor.mobile.MainActivity;
import com.telnedor.mobile.R;
import com.telnedor.mobile.network.AsyncHttp;
import com.telnedor.mobile.ui.views.InputMidView;
import com.telnedor.mobile.utils.Utils;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

public class RemoteControllerFragment extends Fragment implements View.OnClickListener {
    private InputMidView inputMidView;
    private ImageView imgHome,imgBack,imgMenu, imgVolumeSub, imgVolumeAdd;
    /**
     * Its callback parameter names the JSONP wrapper that getMiStatus strips from the reply.
     */
    private static final String mi_url = "http://pds.duokanbox.com/peer/fetchbyipopen/?mac_address=1&callback=wantedlist";
    /**
     * Written on an OkHttp worker thread in getMiStatus and read on the main thread in
     * checkIfMidevice. While null, no device counts as a match.
     */
    private MiDevice miDeviceList;

    public static Fragment getInstance() {
        return new RemoteControllerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remote_controller_layout, container, false);

        inputMidView = (InputMidView)view.findViewById(R.id.inputMidView);
        imgHome = (ImageView)view.findViewById(R.id.controller_home);
        imgBack = (ImageView)view.findViewById(R.id.controller_back);
        imgMenu = (ImageView)view.findViewById(R.id.controller_menu);
        imgVolumeSub = (ImageView)view.findViewById(R.id.controller_volume_sub);
        imgVolumeAdd = (ImageView)view.findViewById(R.id.controller_volume_add);

        init();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getMiStatus();
    }

    /**
     * Clearing first means keys fall back to the Command path until the new list is parsed; a
     * failed fetch leaves it null.
     */
    public void getMiStatus() {
        miDeviceList = null;
        Request request = new Request.Builder()
                .url(mi_url)
                .build();
        AsyncHttp.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                if(response.isSuccessful()) {
                    String strDevices = response.body().string();
                    if(!TextUtils.isEmpty(strDevices)) {
                        // Strip the JSONP wrapper
                        strDevices = strDevices.replace("wantedlist(", "");
                        strDevices = strDevices.replace(")", "");
                        // By now the text wantedlist({"data":[...]}) has become {"data":[...]},
                        // which Gson maps onto MiDevice, whose data list checkIfMidevice searches.
                        Gson gson = new Gson();
                        miDeviceList = gson.fromJson(strDevices, MiDevice.class);
                    }
                }
            }
        });
    }

    /**
     * Maps Android key codes to the word names used in the device's controller URL. A code not
     * listed here leaves key empty, and nothing is sent. ip is a list entry from checkIfMidevice,
     * so it may include a port.
     */
    private void sendKeyToMi(String ip, int keyCode) {
        String key = "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                key = "back";
                break;
            case KeyEvent.KEYCODE_HOME:
                key = "home";
                break;
            case KeyEvent.KEYCODE_MENU:
                key = "menu";
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                key = "volumedown";
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                key = "volumeup";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = "down";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                key = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                key = "enter";
                break;
        }

        if(!TextUtils.isEmpty(key)) {
            // The entry becomes the URL's host, with any port, and the word becomes the keycode
            // parameter; for example, KEYCODE_HOME ends the URL with keycode=home.
            String http = String.format("http://%s/controller?action=keyevent&keycode=%s", ip, key);
            Request request = new Request.Builder()
                    .url(http)
                    .build();
            AsyncHttp.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is closed unread so OkHttp can release the connection; failures are
                    // ignored, so a lost key press gives no feedback.
                    response.body().close();
                }
            });
        }
    }

    /**
     * The five image buttons share this fragment's onClick, while the pad has its own listener
     * that already supplies key codes.
     */
    private void init() {
        inputMidView.setOnClickListener(onInputMidListener);
        imgHome.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        imgVolumeSub.setOnClickListener(this);
        imgVolumeAdd.setOnClickListener(this);
    }

    InputMidView.InputMidListener onInputMidListener = new InputMidView.InputMidListener() {
        @Override
        public void onClick(int keyCode) {
            Utils.Vibrate(getActivity(), 50);
            sendKeyEvent(keyCode);
        }
    };

    @Override
    public void onClick(View view) {
        Utils.Vibrate(getActivity(), 50);
        // Only the five buttons wired in init are handled here; direction and center keys arrive
        // through onInputMidListener.
        switch (view.getId()) {
            case R.id.controller_volume_sub:
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.controller_volume_add:
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case R.id.controller_back:
                sendKeyEvent(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.controller_home:
                sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.controller_menu:
                sendKeyEvent(KeyEvent.KEYCODE_MENU);
                break;
        }
    }

    /**
     * Does nothing once the fragment is detached and getActivity is null, and assumes the host
     * activity is MainActivity. The no-device branch and the no-match branch build the same
     * Command, carrying the key code as a decimal string; for example, KEYCODE_VOLUME_UP (24)
     * becomes "24".
     */
    private void sendKeyEvent(int keyCode) {
        if(getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            RemoteDevice remoteDevice = mainActivity.getCurrentDevice();
            if(remoteDevice != null) {
                String mip = checkIfMidevice(remoteDevice.ip);
                if(!TextUtils.isEmpty(mip)) {
                    sendKeyToMi(mip,keyCode);
                } else {
                    Command cmd = new Command();
                    cmd.command = "keyevent";
                    cmd.keyCode = "" + keyCode;
                    mainActivity.sendCommand(cmd);
                }
            } else {
                Command cmd = new Command();
                cmd.command = "keyevent";
                cmd.keyCode = "" + keyCode;
                mainActivity.sendCommand(cmd);
            }
        }
    }

    /**
     * Returns the first entry equal to ip, or ip followed by a colon and a port, else "". For
     * example, with host h, ip "h" matches "h" or "h:6095" but not "h2", because the prefix must
     * be followed by a colon.
     */
    private String checkIfMidevice(String ip) {
        String ret = "";
        ArrayList<String> devices = null;
        if(miDeviceList != null) {
            devices = miDeviceList.data;
        }

        if(devices != null) {
            for(String str : devices) {
                if(str != null && (str.equals(ip) || str.startsWith(ip + ":"))) {
                    ret = str;
                    break;
                }
            }
        }
        return ret;
    }
}
