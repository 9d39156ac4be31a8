/*
 * Fills an account model from message XML by attaching Android SAX listeners under an "account"
 * element. The start of the account element sets the portal identity. Each streamstation child
 * becomes a station channel that is added to the account. Each mobiledevice child starts device
 * detection, and its nickname text is reported together with that device's uuid. The constructor
 * registers these listeners on the parent it is given, and DeviceDelegate adds further listeners
 * to the same account element. parse builds a fresh "message" root, wires a new delegate to it
 * with the same account and DVR manager, and runs the parse.
 */
package com.brivivik.whs.model.message;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.dvr.IDVRManager;
import com.brivivik.whs.model.guide.epg.model.IStationChannel;
import com.brivivik.whs.model.guide.epg.model.StationChannel;

import org.xml.sax.Attributes;

/**
 * SAX delegate which turns XML into the IMoxiAccount object.
 */
public class AccountDelegate extends SettingsDelegate implements IAccountDelegate
{

    private IMoxiAccount _account;
    private IDVRManager _dvr;
    /**
     * Uuid from the most recent mobiledevice start tag. The nested nickname listener reads it,
     * which relies on SAX reporting the parent's start before the child's text end.
     */
    private String _mobileDeviceUUID;

    /**
     * Pass in the XML SAX parsers.
     * 
     * @param parent
     *            head node of the message
     * @param account
     *            IMoxiAccount model to populate
     * @param dvr
     *            dependency to DVR manager
     */
    public AccountDelegate(Element parent, IMoxiAccount account, IDVRManager dvr)
    {
        super(parent.getChild("account"), account);

        _account = account;
        _dvr = dvr;

        Element accountRule = parent.getChild("account");
        accountRule.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                _account.setPortalIdentity(attributes.getValue("internalID"));
            }
        });

        Element streamStationRule = accountRule.getChild("streamstation");
        streamStationRule.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                String station = attributes.getValue("station");
                String streamable = attributes.getValue("streamable");
                String url = attributes.getValue("url");
                String platforms = attributes.getValue("platforms");

                // The channel is keyed only by the station attribute. Both numeric constructor
                // arguments are passed as zero.
                IStationChannel st = new StationChannel(station, 0, 0);

                // Streamability and the three WAN flags use -1 when the attribute is missing or
                // not an integer. For example, streamable="1" gives 1, while an absent or "yes"
                // value gives -1.
                st.setStreamable(stringToInt(streamable, -1));
                st.setStreamUrl(url);
                st.setPlatforms(platforms);

                String streamLive = attributes.getValue("allow_wan_live");
                String streamInProgress = attributes.getValue("allow_wan_dvr_inprogress");
                String streamComplete = attributes.getValue("allow_wan_dvr_complete");

                st.setStreamWanLive(stringToInt(streamLive, -1));
                st.setStreamWanDvrInprogress(stringToInt(streamInProgress, -1));
                st.setStreamWanDvrComplete(stringToInt(streamComplete, -1));

                _account.addStreamableStation(st);
            }
        });

        Element mobileDeviceRule = accountRule.getChild("mobiledevice");
        mobileDeviceRule.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                String internalID = attributes.getValue("internalID");
                String entitled = attributes.getValue("entitled");
                String uuid = attributes.getValue("uuid");
                String deviceType = attributes.getValue("devicetype");

                // Stored before detection starts so that a nickname inside this device element is
                // attributed to this uuid.
                _mobileDeviceUUID = uuid;

                _account.startMobileDeviceDetection(internalID, entitled, uuid, deviceType);
            }
        });

        Element nicknameRule = mobileDeviceRule.getChild("nickname");
        nicknameRule.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // body is the nickname's text content. The uuid comes from the enclosing
                // mobiledevice element.
                _account.mobileNicknameDetected(body, _mobileDeviceUUID);
            }
        });

        // Other account listeners are handled by a chained helper
        new DeviceDelegate(accountRule, account, _dvr);
    }

    public void parse(String xml)
    {
        try
        {
            RootElement message = new RootElement("message");
            // A new element tree and delegate are built on every call, so the listeners this
            // instance registered on its own parent do not take part in this parse.
            new AccountDelegate(message, _account, _dvr);

            Xml.parse(xml, message.getContentHandler());
        }
        catch (Exception e)
        {
            // Any failure from Xml.parse, including checked SAX and IO exceptions, is rethrown
            // unchecked with the cause kept.
            throw new RuntimeException(e);
        }
    }
    
    /**
	 * Utility string to int converter which handles error conditions gracefully.
	 */
	private int stringToInt(String s, int defaultValue)
	{
		int retVal = defaultValue;
		try
		{
			// parseInt throws on null, empty or non-numeric input. The catch leaves retVal at the
			// default.
			retVal = Integer.parseInt(s);
		}
		catch(Exception e)
		{
            //ignore; default value will be returned
		}
		
		return retVal;
	}
}
