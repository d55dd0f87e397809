/*
 * Holds the extended configuration: the excluded channel list and the phone number pattern, each
 * bound to its element by a string adapter. The channel adapter splits the list on read and joins
 * it on write.
 */
package cn.cmgame.billing.order;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.StringXmlAdapter;

/**
 * @Type StaticConfig
 * @Desc 扩展配置 (CMGC/ConfigExtend.xml): the channels that get no game links, as a
 *       comma-separated list, and the pattern a phone number must match.
 */
public class StaticConfig extends Resource {

	/**
	 * Starts empty, so getExcludeChannels never returns null before parsing.
	 */
	private List<String> excludeChannels = new ArrayList<String>();	// 排除的渠道号
	private String phoneNumberRegex;	// 手机号码规则

	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(StaticConfig.class, "configextend") {

			@Override
			public Resource createInstance() {
				return new StaticConfig();
			}
		};

		rd.getProperties().put("excludechannels", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((StaticConfig) r).excludeChannels = Arrays.asList(value.trim().split("\\s*,\\s*"));
			}

			@Override
			public String getString(Resource r) {
				// Joins with a bare comma, so "301, 302" is written back as "301,302".
				return TextUtils.join(",", ((StaticConfig) r).excludeChannels);
			}
		});

		rd.getProperties().put("phonenumberregex", new StringXmlAdapter() {

			@Override
			public void setString(Resource r, String value) {
				((StaticConfig) r).phoneNumberRegex = value;
			}

			@Override
			public String getString(Resource r) {
				return ((StaticConfig) r).phoneNumberRegex;
			}
		});
		return rd;
	}

	public List<String> getExcludeChannels()	{ return excludeChannels;	}
	public String getPhoneNumberRegex()		{ return phoneNumberRegex;	}
}
