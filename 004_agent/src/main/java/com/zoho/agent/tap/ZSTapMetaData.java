/*
 * Pairs a breadcrumb path of strings with a required ZSTapPropMetaData and serializes them as
 * {"breadcrumb":[...],"metadata":{...}}. The non-null rule for metadata is enforced in three
 * places: the constructor, the setter and the builder's metadata method. Each of them throws
 * NullPointerException. The builder gathers breadcrumb parts in call order, and build freezes them
 * into an immutable list.
 */
package com.zoho.agent.tap;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSTapMetaData {
	private List<String> breadcrumb;
	@NonNull private ZSTapPropMetaData metadata;

	@Override
	public String toString() {
		try {
			return toJSON().toString();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return JSONObject
	 * @throws JSONException
	 * @throws JsonProcessingException
	 */
	public JSONObject toJSON() throws JSONException, JsonProcessingException {
		JSONObject toReturn = new JSONObject();
		// The array keeps the list's order, and the metadata is serialized by its own toJSON,
		// whose JSONException propagates to the caller.
		toReturn.put("breadcrumb", new JSONArray(this.getBreadcrumb()));
		toReturn.put("metadata", this.getMetadata().toJSON());
		return toReturn;
	}
	
	ZSTapMetaData(List<String> breadcrumb, @NonNull ZSTapPropMetaData metadata) {
		if (metadata == null)
			throw new NullPointerException("metadata is marked non-null but is null");
		this.breadcrumb = breadcrumb;
		this.metadata = metadata;
	}

	
	public static ZSTapMetaDataBuilder builder() {
		return new ZSTapMetaDataBuilder();
	}

	public List<String> getBreadcrumb() {
		return breadcrumb;
	}
	
	@NonNull
	public ZSTapPropMetaData getMetadata() {
		return metadata;
	}
	

	public void setBreadcrumb(List<String> breadcrumb) {
		this.breadcrumb = breadcrumb;
	}


	public void setMetadata(@NonNull ZSTapPropMetaData metadata) {
		if (metadata == null)
			throw new NullPointerException("metadata is marked non-null but is null");
		this.metadata = metadata;
	}

	
	/**
	 * The metadata field has no default, so build fails with NullPointerException from the
	 * constructor unless metadata was set first.
	 */
	public static class ZSTapMetaDataBuilder {
		private ArrayList<String> breadcrumb;
		private ZSTapPropMetaData metadata;

		ZSTapMetaDataBuilder() {
		}

		public ZSTapMetaDataBuilder breadcrumb(String breadcrumb) {
			if (this.breadcrumb == null) {
				this.breadcrumb = new ArrayList<String>();
			}

			this.breadcrumb.add(breadcrumb);
			return this;
		}

		public ZSTapMetaDataBuilder breadcrumb(Collection<? extends String> breadcrumb) {
			if (breadcrumb == null) {
				throw new NullPointerException("breadcrumb cannot be null");
			}
			if (this.breadcrumb == null) {
				this.breadcrumb = new ArrayList<String>();
			}

			this.breadcrumb.addAll(breadcrumb);
			return this;
		}

		public ZSTapMetaDataBuilder clearBreadcrumb() {
			if (this.breadcrumb != null) {
				this.breadcrumb.clear();
			}
			return this;
		}

		public ZSTapMetaDataBuilder metadata(@NonNull ZSTapPropMetaData metadata) {
			if (metadata == null)
				throw new NullPointerException("metadata is marked non-null but is null");
			this.metadata = metadata;
			return this;
		}

		public ZSTapMetaData build() {
			List<String> breadcrumb;
			// Example: breadcrumb("a") followed by breadcrumb("b") gives a size of 2, so the
			// default branch copies both into an unmodifiable list and toJSON writes ["a","b"].
			// With no breadcrumb calls, the list is empty rather than null.
			switch (this.breadcrumb == null ? 0 : this.breadcrumb.size()) {
			case 0:
				breadcrumb = Collections.emptyList();
				break;
			case 1:
				breadcrumb = Collections.singletonList(this.breadcrumb.get(0));
				break;
			default:
				breadcrumb = Collections.unmodifiableList(new ArrayList<String>(this.breadcrumb));
			}

			return new ZSTapMetaData(breadcrumb, metadata);
		}
		
		@Override
		public String toString() {
			return "ZSTapMetaData.ZSTapMetaDataBuilder(breadcrumb=" + this.breadcrumb + ", metadata=" + this.metadata + ")";
		}
	}


}
