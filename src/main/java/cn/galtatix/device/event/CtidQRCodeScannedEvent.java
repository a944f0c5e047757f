package cn.galtatix.device.event;

/**
 * 扫到二维码的事件，不带数据；订阅者从 DeviceManager.getCtidQRCode() / getCheckData() 取值
 */
public class CtidQRCodeScannedEvent {
}
