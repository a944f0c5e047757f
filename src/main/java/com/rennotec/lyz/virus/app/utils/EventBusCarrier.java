/*
 * Event passed over EventBus: a string type fixed at construction and an untyped payload that
 * subscribers cast according to that type.
 */
package com.rennotec.lyz.virus.app.utils;

/**
 * EventBus 事件载体：事件类型 + 数据
 */
public class EventBusCarrier {

    private String eventType;
    private Object object;

    public EventBusCarrier(String eventType, Object object) {
        this.eventType = eventType;
        this.object = object;
    }

    public String getEventType() {
        return eventType;
    }

    public Object getObject() {
        return object;
    }
}
