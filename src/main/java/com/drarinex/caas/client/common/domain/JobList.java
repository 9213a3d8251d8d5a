package com.drarinex.caas.client.common.domain;

import java.util.ArrayList;

/**
 * A list of jobs, as the server returns it.
 */
public class JobList extends ArrayList<Job> {

    private static final long serialVersionUID = 1L;
}
