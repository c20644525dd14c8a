package com.fenbetec.preference;

import com.fenbetec.sugar.SugarSettings;

/**
 * The SugarCRM entry of the settings list: the Sugar settings screen (user, export type, logout) that
 * the older Preferences screen opens as sugar.SugarSettings.
 */
public class SettingsSugarActivity extends SugarSettings {
}
