package com.velrano.bean;

/**
 * 刷新天气事件
 */
public class RefreshWeatherEvent {
}
