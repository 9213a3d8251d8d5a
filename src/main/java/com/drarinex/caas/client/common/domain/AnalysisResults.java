package com.drarinex.caas.client.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The results of an analysis job, read from its results.json file. The client reads no field of it,
 * so whatever the file holds is skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisResults {
}
