package de.bravania.client.tools.printerConfigManager.xml.schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "targets_def", propOrder = {
		"target"
})
public class TargetsDef {

	protected List<TargetDef> target;
	// The getters below substitute defaults without touching the fields. A null field keeps the
	// attribute out of written XML, so setting null restores the default.
	@XmlAttribute(name = "continueOnHit")
	protected Boolean continueOnHit;
	@XmlAttribute(name = "searchSequence")
	protected SearchSequenceType searchSequence;
	@XmlAttribute(name = "duplicateDealing")
	protected DuplicateDealingType duplicateDealing;

	/**
	 * Gets the value of the target property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the target property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getTarget().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TargetDef }
	 *
	 *
	 * @return
	 * The value of the target property.
	 */
	public List<TargetDef> getTarget() {
		// Created lazily, so the getter never returns null, even when there are no target
		// elements.
		if (target == null) {
			target = new ArrayList<TargetDef>();
		}
		return this.target;
	}

	/**
	 * Gets the value of the continueOnHit property.
	 *
	 * @return
	 * possible object is
	 * {@link Boolean }
	 *
	 */
	public boolean isContinueOnHit() {
		// An absent attribute reads as false.
		if (continueOnHit == null) {
			return false;
		} else {
			return continueOnHit;
		}
	}

	/**
	 * Sets the value of the continueOnHit property.
	 *
	 * @param value
	 * allowed object is
	 * {@link Boolean }
	 *
	 */
	public void setContinueOnHit(Boolean value) {
		this.continueOnHit = value;
	}

	/**
	 * Gets the value of the searchSequence property.
	 *
	 * @return
	 * possible object is
	 * {@link SearchSequenceType }
	 *
	 */
	public SearchSequenceType getSearchSequence() {
		// An absent attribute reads as FULL_THEN_HOST.
		if (searchSequence == null) {
			return SearchSequenceType.FULL_THEN_HOST;
		} else {
			return searchSequence;
		}
	}

	/**
	 * Sets the value of the searchSequence property.
	 *
	 * @param value
	 * allowed object is
	 * {@link SearchSequenceType }
	 *
	 */
	public void setSearchSequence(SearchSequenceType value) {
		this.searchSequence = value;
	}

	/**
	 * Gets the value of the duplicateDealing property.
	 *
	 * @return
	 * possible object is
	 * {@link DuplicateDealingType }
	 *
	 */
	public DuplicateDealingType getDuplicateDealing() {
		// An absent attribute reads as KEEP.
		if (duplicateDealing == null) {
			return DuplicateDealingType.KEEP;
		} else {
			return duplicateDealing;
		}
	}

	/**
	 * Sets the value of the duplicateDealing property.
	 *
	 * @param value
	 * allowed object is
	 * {@link DuplicateDealingType }
	 *
	 */
	public void setDuplicateDealing(DuplicateDealingType value) {
		this.duplicateDealing = value;
	}

}
