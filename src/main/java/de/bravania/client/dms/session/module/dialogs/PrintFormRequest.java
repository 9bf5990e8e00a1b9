package de.bravania.client.dms.session.module.dialogs;

import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.bravania.share.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are created only through parse, because the constructor is private.
 */
public class PrintFormRequest 
{
	private static final Logger LOG = LoggerFactory.getLogger(PrintFormRequest.class);
	
	public static class FormEntry
	{
		/** Die ID der Form */
		private String id;
		
		/** Der Name der Form */
		private String name;
		
		/** Die Sortierung */
		private int sort;
		
		/** Ist es selektiert */
		private boolean selected;
		
		/** LISTE, BARCODE, ... */
		private FormType type;
		
		public static enum FormType
		{
			ETIKETT, BARCODE, LISTE, RECHNUNG, FORMUAR, BRIEF;
		}

		/**
		 * id and name are required: getString throws JSONException if either is missing, and parse
		 * wraps that. type defaults to LISTE and is uppercased, so "barcode" maps to BARCODE. A
		 * name that is not a constant makes valueOf throw IllegalArgumentException, which parse
		 * wraps as well.
		 */
		private FormEntry(JSONObject params)
		{
			this.id = params.getString("id");
			this.name = params.getString("name");
			// sort and selected fall back to the given defaults 0 and false.
			this.sort = JSONUtils.getInt(params, "sort", 0);
			this.selected = JSONUtils.getBoolean(params, "selected", false);
			this.type = FormType.valueOf(JSONUtils.getString(params, "type", "LISTE").toUpperCase());
		}
		
		public String getId() 
		{
			return id;
		}

		public void setId(String id) 
		{
			this.id = id;
		}

		public int getSort() 
		{
			return sort;
		}

		public void setSort(int sort)
		{
			this.sort = sort;
		}

		public boolean isSelected() 
		{
			return selected;
		}

		public void setSelected(boolean selected) 
		{
			this.selected = selected;
		}

		public FormType getType() 
		{
			return type;
		}

		public void setType(FormType type) 
		{
			this.type = type;
		}

		public String getName() 
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	};
	
	/**
	 * Parst einen generischen GenericRequest für eine PrintFormRequest
	 * @param genericRequest Der GenericRequest
	 * @throws GenericException
	 */
	public static PrintFormRequest parse(GenericRequest genericRequest) throws GenericException
	{
		PrintFormRequest request = new PrintFormRequest();
		
		JSONObject params = genericRequest.getParams();
		
		try
		{
			request.multipleSelection = JSONUtils.getBoolean(params, "multipleSelection", false);
			request.singleformAutoApprove = JSONUtils.getBoolean(params, "singleformAutoApprove", false);
			request.title = JSONUtils.getString(params, "title", "Formularauswahl");
			
			// forms is required. An empty array gives an empty list. Entries keep array order and
			// are not sorted by their sort field here.
			JSONArray formsArray = params.getJSONArray("forms");
			for (int i=0; i<formsArray.length(); i++)
			{
				request.forms.add(new FormEntry(formsArray.getJSONObject(i)));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// Logs the whole request, pretty-printed with indent 2, so the failing input can be
			// inspected.
			LOG.error("Fehler beim Parsen der Anfrage", e);
			LOG.error(genericRequest.toJSON().toString(2));
			throw new GenericException("Parameterfehler", e);
		}
		
		return request;
	}
	
	/** 
	 * Es können mehrere Formulare angekreuzt werden - ansonsten
	 * nur ein Formular
	 */
	private boolean multipleSelection;
	
	/** Wenn true und nur ein Formular angeboten wird, dann auto-approvieren */
	private boolean singleformAutoApprove;
	
	/** Die Formulare und Etiketten, die gedruckt werden können */
	private List<FormEntry> forms = new ArrayList<FormEntry>();
	
	/** Der Titel des Dialogfensters */
	private String title;
	
	private PrintFormRequest()
	{
	}

	public boolean isMultipleSelection() 
	{
		return multipleSelection;
	}

	public boolean isSingleformAutoApprove() 
	{
		return singleformAutoApprove;
	}

	public List<FormEntry> getForms() 
	{
		return forms;
	}

	public String getTitle()
	{
		return title;
	}
}
