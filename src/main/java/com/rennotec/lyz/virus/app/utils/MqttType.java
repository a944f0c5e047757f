package com.rennotec.lyz.virus.app.utils;

/**
 * MQTT 消息类型（消息文本第一个 ':' 之前的部分）
 */
public class MqttType {

    //切换验证模式 C5000:<0|1>
    public static final String MODE = "C5000";

    //升级应用 C5001:<url>
    public static final String UPAPP = "C5001";
}
