/*
 * Builds value settings from "setting" elements and stores them on an account by attaching SAX
 * listeners to the given message element. The start listener creates the setting and registers it
 * under its identity, either internalID or key, and again under an underscore form when the
 * identity holds dots. The text of the nested "value" element sets the value, and the end listener
 * runs afterwards, so it sees that value. A "locale_timezone" key clears the cached time zone,
 * refreshes date formatting and broadcasts "time_format_changed".
 */
package com.brivivik.whs.model.message;

import android.content.Intent;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;
import com.brivivik.whs.model.account.settings.IValueSetting;
import com.brivivik.whs.model.account.settings.ValueSetting;
import com.brivivik.whs.util.DateExtensions;

import org.xml.sax.Attributes;

public class SettingsDelegate implements ISettingsDelegate {
    private IMoxiAccount _account;
    private IValueSetting _setting;


    public SettingsDelegate(Element message, IMoxiAccount account) {
        _account = account;
        Element setting = message.getChild("setting");
        setting.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                _setting = new ValueSetting(attributes.getValue("key"), attributes.getValue("internalID"));
                // For key "mobile.tmsid" without internalID this registers under "mobile.tmsid"
                // and again under "mobile_tmsid", both the same object.
                String newIdentity = _setting.getIdentity() != null ? _setting.getIdentity() : _setting.getKey();
                String compatableIdentity = newIdentity.replace(".", "_");
                addSetting(newIdentity, _setting);

                if (!compatableIdentity.equals(newIdentity)) {
                    addSetting(compatableIdentity, _setting);
                }

                // Matched case-sensitively, unlike the case-insensitive tmsid check below, and run
                // at element start, before any value is known.
                if (_setting.getKey().equals("locale_timezone")) {
                    MoxiAccount.clearTimeZone();
                    DateExtensions.onTimeFormatOrLocaleChanged();
                    BaseApplication.sendNotification(new Intent("time_format_changed"));
                }
            }
        });

        setting.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Runs after the value text listener, so the subscribed station is the value
                // element's body.
                if (_setting.getKey().equalsIgnoreCase("mobile.tmsid")) {
                    _account.addSubscribedStation(_setting.getValue());
                }
            }
        });

        Element value = setting.getChild("value");
        value.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                _setting.setValue(body);
            }
        });
    }

    private void addSetting(String identity, IValueSetting setting) {
        // Replacing dots never changes a leading "mobile", so both identity forms of a setting go
        // to the same store.
        if (identity.startsWith("mobile")) {
            _account.addMobileSetting(identity, setting);
        } else {
            _account.addSetting(identity, setting);
        }
    }
}
