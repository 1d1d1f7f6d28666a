package com.telnedor.service;

import android.text.TextUtils;

import com.telnedor.data.Command;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Runs on the executor for each IPMSG_SENDMSG payload, read as JSON of a Command. Empty payloads
 * and payloads that are not a Command are ignored, and only CMD_UPDATE_STATE is forwarded.
 */
public class WorkTask implements Runnable {

    private String ip;
    private String mJsonMsg;
    private MessageConfiguration msgconfig;

    public WorkTask(String ip, String jsonMsg, MessageConfiguration msgconfig) {
        this.ip = ip;
        mJsonMsg = jsonMsg;
        this.msgconfig = msgconfig;
    }

    @Override
    public void run() {


        if (!TextUtils.isEmpty(mJsonMsg)) {
            Gson gson = new Gson();
            Command commandObj;
            try {
                commandObj = gson.fromJson(mJsonMsg, Command.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }
            String command = commandObj != null ? commandObj.command : null;
            if (IpMessageConst.CMD_UPDATE_STATE.equals(command)) {
                msgconfig.updateApplistStatus(commandObj);
            }

        }
    }
}
