/*
 * Carries message statistics split into received and sent pairs: counts, percentages, average word
 * lengths, average response times, and a sentiment label with a numeric level. The fields are
 * public and are set either by the Jackson constructor or directly after the no-argument one.
 */
package com.midador.yappy.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Linguistics {

    /**
     * Each Received field has a Sent twin of the same type, and the JSON keys match the field
     * names exactly.
     */
    public int ReceivedCount;
    public int SentCount;
    public double ReceivedPercent;
    public double SentPercent;
    public long ReceivedAverageWordLength;
    public long SentAverageWordLength;
    public int ReceivedAverageResponseTimeInSec;
    public int SentAverageResponseTimeInSec;
    public String ReceivedSentiment;
    public String SentSentiment;
    public double ReceivedSentimentLevel;
    public double SentSentimentLevel;

    /**
     * Leaves the numbers at 0 and the sentiment strings null, for callers that fill the public
     * fields themselves.
     */
    public Linguistics() {

    }

    /**
     * Copies every value unchanged with no range checks, so percentages and levels are whatever
     * the JSON sent.
     */
    @JsonCreator
    public Linguistics(
            @JsonProperty("ReceivedCount") int ReceivedCount,
            @JsonProperty("SentCount") int SentCount,
            @JsonProperty("ReceivedPercent") double ReceivedPercent,
            @JsonProperty("SentPercent") double SentPercent,
            @JsonProperty("ReceivedAverageWordLength") long ReceivedAverageWordLength,
            @JsonProperty("SentAverageWordLength") long SentAverageWordLength,
            @JsonProperty("ReceivedAverageResponseTimeInSec") int ReceivedAverageResponseTimeInSec,
            @JsonProperty("SentAverageResponseTimeInSec") int SentAverageResponseTimeInSec,
            @JsonProperty("ReceivedSentiment") String ReceivedSentiment,
            @JsonProperty("SentSentiment") String SentSentiment,
            @JsonProperty("ReceivedSentimentLevel") double ReceivedSentimentLevel,
            @JsonProperty("SentSentimentLevel") double SentSentimentLevel
    ) {
        this.ReceivedCount = ReceivedCount;
        this.SentCount = SentCount;
        this.ReceivedPercent = ReceivedPercent;
        this.SentPercent = SentPercent;
        this.ReceivedAverageWordLength = ReceivedAverageWordLength;
        this.SentAverageWordLength = SentAverageWordLength;
        this.ReceivedAverageResponseTimeInSec = ReceivedAverageResponseTimeInSec;
        this.SentAverageResponseTimeInSec = SentAverageResponseTimeInSec;
        this.ReceivedSentiment = ReceivedSentiment;
        this.SentSentiment = SentSentiment;
        this.ReceivedSentimentLevel = ReceivedSentimentLevel;
        this.SentSentimentLevel = SentSentimentLevel;
    }
}
