package de.kfz3000.jgeneric.api.service.manufacturer.hyundai;

/**
 * Eine offene Serviceaktion (Rueckrufaktion) zu einem Fahrzeug
 */
public record RecallCampaign(String campaignNumber, String campaignDescription)
{
}
