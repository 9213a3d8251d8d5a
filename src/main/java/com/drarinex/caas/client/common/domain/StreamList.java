package com.drarinex.caas.client.common.domain;

import java.util.ArrayList;

/**
 * A list of streams, as the server returns it.
 */
public class StreamList extends ArrayList<Stream> {

    private static final long serialVersionUID = 1L;
}
