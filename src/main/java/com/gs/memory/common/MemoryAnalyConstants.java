package com.gs.memory.common;

/**
 * 插件全局常量
 */
public class MemoryAnalyConstants {
    public static final String PREF_ADDRESS_RANGES = "addressRanges"; // 存储RangeList的Key
    public static final String PLUGIN_ID = "com.gs.memory.preferences.AddressRangePreferencePage";
    /**
     * Each line is name,start,end. Both the view and performDefaults register it as the default.
     */
    public static final String DEFAULT_RANGE = "1,0x00000001,0x3FFFFFFF\n" +
            "2,0x60000000,0xAFFFFFFF"; // 默认范围
}
