/*
 * Holds a list of tap streams and serializes it as {"streams":[...]}, with each element produced
 * by that stream's own toJSON. Because the constructor is package-private, code outside the
 * package obtains instances through the builder. The builder collects streams across calls, and
 * build freezes a snapshot of them into the catalog.
 */
package com.zoho.agent.tap;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSTapCalatog {
	private List<ZSTapStream> streams;

	@Override
	public String toString() {
		// Returns null instead of throwing when serialization fails, after printing the stack
		// trace.
		try {
			return toJSON().toString();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject toJSON() throws JSONException, JsonProcessingException {
		JSONArray streams = new JSONArray();
		// Iterates getStreams, so the list must be non-null; catalogs made by the builder always
		// hold at least an empty list.
		for (ZSTapStream stream: this.getStreams()) {
			streams.put(stream.toJSON());
		}
		return new JSONObject().put("streams", streams);
	}
	
	ZSTapCalatog(List<ZSTapStream> streams) {
		this.streams = streams;
	}

	public static ZSTapCalatogBuilder builder() {
		return new ZSTapCalatogBuilder();
	}

	public List<ZSTapStream> getStreams() {
		return streams;
	}


	/**
	 * Streams accumulate across stream and streams calls; clearStreams empties the list but keeps
	 * it, and the builder stays usable after build.
	 */
	public static class ZSTapCalatogBuilder {
		private ArrayList<ZSTapStream> streams;

		ZSTapCalatogBuilder() {
		}

		public ZSTapCalatogBuilder stream(ZSTapStream stream) {
			if (this.streams == null) {
				this.streams = new ArrayList<ZSTapStream>();
			}
			this.streams.add(stream);
			return this;
		}

		public ZSTapCalatogBuilder streams(Collection<? extends ZSTapStream> streams) {
			if (streams == null) {
				throw new NullPointerException("streams cannot be null");
			}
			if (this.streams == null) {
				this.streams = new ArrayList<ZSTapStream>();
			}
			this.streams.addAll(streams);
			return this;
		}

		public ZSTapCalatogBuilder clearStreams() {
			if (this.streams != null) {
				this.streams.clear();
			}
			return this;
		}

		public ZSTapCalatog build() {
			List<ZSTapStream> streams;
			// Never-set and empty both give an immutable empty list, one stream gives a singleton
			// list, and more are copied, so later builder calls do not change the catalog. For
			// example, three stream calls copy three elements into a new unmodifiable list.
			switch (this.streams == null ? 0 : this.streams.size()) {
			case 0:
				streams = Collections.emptyList();
				break;
			case 1:
				streams = Collections.singletonList(this.streams.get(0));
				break;
			default:
				streams = Collections.unmodifiableList(new ArrayList<ZSTapStream>(this.streams));
			}

			return new ZSTapCalatog(streams);
		}
		
		@Override
		public String toString() {
			return "ZSTapCalatog.ZSTapCalatogBuilder(streams=" + this.streams + ")";
		}
	}

	
	public void setStreams(List<ZSTapStream> streams) {
		this.streams = streams;
	}
}
