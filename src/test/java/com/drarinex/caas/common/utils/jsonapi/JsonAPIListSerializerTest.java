/*
 * Writes a one-item Page through the server-side mapper and expects a "next" key in the resulting
 * JSON.
 */
package com.drarinex.caas.common.utils.jsonapi;

import static org.junit.Assert.assertTrue;

import com.drarinex.caas.common.utils.jsonapi.annotation.JsonAPIEntity;
import com.drarinex.caas.common.utils.jsonapi.domain.MetaData;

import java.util.ArrayList;

import org.junit.Test;

/**
 * A paged list written by the server-side mapper.
 */
public class JsonAPIListSerializerTest {

	/**
	 * A list that also carries MetaData through JsonAPIHasMetaData, the shape the test hands to
	 * the writer.
	 */
	@JsonAPIEntity
	public static class Page extends ArrayList<Object> implements JsonAPIHasMetaData {
		private static final long serialVersionUID = 1L;
		private MetaData metaData;

		@Override
		public void setMetaData(final MetaData metaData) {
			this.metaData = metaData;
		}

		@Override
		public MetaData getMetaData() {
			return metaData;
		}
	}

	@Test
	public void theFirstPageLinksToTheNextOne() throws Exception {
		final Page page = new Page();
		page.add("a");
		page.setMetaData(new MetaData());
		// Metadata values are strings; with a limit of 1 and the next offset at 1, the test
		// expects a next link to be written.
		page.getMetaData().put("limit", "1");
		page.getMetaData().put("nextOffset", "1");

		final String json = JsonAPIUtils.newServerSideObjectMapper("http://127.0.0.1:9/api", "http://127.0.0.1:9/api/pages",
				new JsonAPINoopObjectIDResolver()).writeValueAsString(page);
		assertTrue(json, json.contains("\"next\""));
	}
}
