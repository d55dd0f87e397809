/*
 * Holds the channel package entries read from the channel package list. The descriptor registers
 * the class under its root key and attaches a ListHandler that the parser uses to fill and read
 * the list of PkgChannelInfo items.
 */
package cn.cmgame.billing.channel;

import java.util.ArrayList;
import java.util.List;

import cn.cmgame.billing.order.PkgChannelInfo;
import cn.cmgame.billing.util.Const;
import cn.cmgame.sdk.resource.Resource;
import cn.cmgame.sdk.resource.ResourceDescriptor;
import cn.cmgame.sdk.xml.ListHandler;

/**
 * @Type ChannelPackageList
 * @Desc 渠道包列表 (CMGC/ChPkgs.xml): the pkgchannelinfo items under the pkgchannellist root.
 */
public class ChannelPackageList extends Resource {

	/**
	 * Stays null until setList runs, so getChannelPackages returns null for a list that was never
	 * parsed.
	 */
	private List<PkgChannelInfo> channelPackages;

	public static ResourceDescriptor createBaseDescriptor() {
		ResourceDescriptor rd = new ResourceDescriptor(ChannelPackageList.class, Const.PKG_CHANNEL_LIST_KEY) {

			@Override
			public Resource createInstance() {
				return new ChannelPackageList();
			}
		};

		rd.getProperties().put(Const.PKG_CHANNEL_LIST_KEY, new ListHandler() {

			@Override
			public List<Resource> getList(Resource r) {
				List<PkgChannelInfo> pkgs = ((ChannelPackageList) r).channelPackages;
				// Hands out a new List<Resource> copy of the entries, or null when nothing was
				// parsed.
				return pkgs == null ? null : new ArrayList<Resource>(pkgs);
			}

			@Override
			public void setList(Resource r, List<Resource> list) {
				List<PkgChannelInfo> pkgs = new ArrayList<PkgChannelInfo>();
				for (Resource item : list) {
					// Each item is cast, so an item of any other class throws ClassCastException.
					pkgs.add((PkgChannelInfo) item);
				}
				((ChannelPackageList) r).channelPackages = pkgs;
			}

			@Override
			public Class<? extends Resource> getItemClass() {
				return PkgChannelInfo.class;
			}
		});
		return rd;
	}

	public List<PkgChannelInfo> getChannelPackages()	{ return channelPackages;	}
}
