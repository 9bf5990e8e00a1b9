/*
 * Declares the remote query for open recall campaigns. Callers build a request from a company code
 * and a VIN, and get a response that wraps the list of RecallCampaign records.
 */
package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.RecallCampaign;
import de.renvofen.jgeneric.RemoteException;

import java.util.List;

/**
 * Dienst des DMS-Servers fuer die Servicedaten der Hyundai-DIH-Schnittstelle
 */
public interface ServiceMaster
{
	/**
	 * The builder passes its fields to the record unchanged. Fields that were never set give
	 * companyCode 0 and vin null.
	 */
	record QueryRecallCampaignRequest(int companyCode, String vin)
	{
		public static Builder builder()
		{
			return new Builder();
		}

		public static class Builder
		{
			private int companyCode;

			private String vin;

			public Builder companyCode(int companyCode)
			{
				this.companyCode = companyCode;
				return this;
			}

			public Builder vin(String vin)
			{
				this.vin = vin;
				return this;
			}

			public QueryRecallCampaignRequest build()
			{
				return new QueryRecallCampaignRequest(companyCode, vin);
			}
		}
	}

	/**
	 * Each element carries a campaign number and a description.
	 */
	record QueryRecallCampaignResponse(List<RecallCampaign> campaigns)
	{
	}

	/**
	 * Fragt die offenen Serviceaktionen zur VIN ab
	 */
	QueryRecallCampaignResponse queryRecallCampaign(QueryRecallCampaignRequest request) throws RemoteException;
}
