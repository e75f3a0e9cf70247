/*
 * Holds a language and a country code with their display names.
 */
package com.draronex.model;

public class LanguageModel {
    public String DisplayName;
    public String Language;
    public String Country;
    public String DspCountry;
}
