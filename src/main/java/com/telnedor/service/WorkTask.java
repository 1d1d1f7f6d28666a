package com.telnedor.service;

import android.text.TextUtils;

import com.telnedor.data.Command;
import com.google.gson.Gson;

/**
 * Runs on the executor for each IPMSG_SENDMSG payload, read as JSON of a Command. Empty payloads
 * are ignored, and only CMD_UPDATE_STATE is forwarded.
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
            Command commandObj = gson.fromJson(mJsonMsg, Command.class);
            String command = commandObj.command;
            if (IpMessageConst.CMD_UPDATE_STATE.equals(command)) {
                msgconfig.updateApplistStatus(commandObj);
            }

        }
    }
}
