package com.iflytek.hydra.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to config the hydra engine with {@link Builder}
 */
public class HydraConfig implements Parcelable {

	// Enable sonic session for web urls
	private boolean enableSonic;

	// Enable inject js when webview loaded
	private boolean enableJsInject;

	// Support x5 webview
	private boolean enableX5;

	// Deep link schemes, used to open external app
	private List<String> deepLinkSchemes;

	public boolean isEnableSonic() {
		return enableSonic;
	}

	public boolean isEnableJsInject() {
		return enableJsInject;
	}

	public boolean isEnableX5() {
		return enableX5;
	}

	public List<String> getDeepLinkSchemes() {
		return deepLinkSchemes;
	}

	/**
	 * The builder's list is taken by reference, not copied, so schemes added to the same builder
	 * after build() also appear in this config.
	 */
	private HydraConfig(Builder builder) {
		this.enableSonic = builder.enableSonic;
		this.enableJsInject = builder.enableJsInject;
		this.enableX5 = builder.enableX5;
		this.deepLinkSchemes = builder.deepLinkSchemes;
	}

	public static HydraConfig getDefaultConfig() {
		return new Builder().build();
	}

	/**
	 * Build config object
	 */
	public static class Builder {
		private boolean enableSonic;
		/**
		 * Defaults: only JS injection is on. Sonic and X5 stay off unless enabled.
		 */
		private boolean enableJsInject = true;
		private boolean enableX5;

		private List<String> deepLinkSchemes = new ArrayList<>();

		public Builder() {
			// Every config starts with this scheme, so addDeepLinkScheme only extends the list.
			deepLinkSchemes.add("iflyapp");
		}

		/**
		 * Enable sonic session
		 */
		public Builder enableSonic(boolean enable) {
			this.enableSonic = enable;

			return this;
		}

		/**
		 * Inject js automatically by config
		 */
		public Builder enableJsInject(boolean enable) {
			this.enableJsInject = enable;

			return this;
		}

		/**
		 * Enable X5 webview
		 */
		public Builder enableX5(boolean enable) {
			this.enableX5 = enable;
			return this;
		}

		/**
		 * Add deep link scheme, used to open external app link
		 */
		public Builder addDeepLinkScheme(String scheme) {
			// Duplicates are ignored, so adding the same scheme twice keeps one entry.
			if(!deepLinkSchemes.contains(scheme)) {
				deepLinkSchemes.add(scheme);
			}

			return this;
		}

		public HydraConfig build() {
			return new HydraConfig(this);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Implements Parcelable
	///////////////////////////////////////////////////////////////////////////

	public static final Parcelable.Creator<HydraConfig> CREATOR = new Parcelable.Creator<HydraConfig>() {

		@Override
		public HydraConfig createFromParcel(Parcel in) {
			// Fields are read in the same order writeToParcel writes them (three flag bytes, then
			// the list). Both methods must change together.
			Builder builder = new Builder()
					.enableSonic(in.readByte() != 0)
					.enableJsInject(in.readByte() != 0)
					.enableX5(in.readByte() != 0);

			List<String> schemes = new ArrayList<String>();

			in.readStringList(schemes);
			// Replaces the builder's default list instead of merging with it. A parcelled
			// ["iflyapp", "foo"] comes back as exactly that, not with "iflyapp" twice.
			builder.deepLinkSchemes = schemes;

			return builder.build();
		}

		@Override
		public HydraConfig[] newArray(int size) {
			return new HydraConfig[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (enableSonic ? 1 : 0));
		dest.writeByte((byte) (enableJsInject ? 1 : 0));
		dest.writeByte((byte) (enableX5 ? 1 : 0));

		dest.writeStringList(deepLinkSchemes);
	}
}
