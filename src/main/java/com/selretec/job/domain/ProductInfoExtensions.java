/*
 * Turns a product's activation status into a list of low-level health states for an appliance or
 * source machine. ToLowLevelStates first checks for missing status or codes, then for an invalid
 * license, then for an active node-locked evaluation code. The scanning helpers each return the
 * first matching activation code, and every state is built by getExtendedLowLevelState.
 */
package com.selretec.job.domain;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.job.ProductInfoLowLevelStates;

import java.util.NoSuchElementException;

import javax.xml.datatype.XMLGregorianCalendar;

import org.datacontract.schemas._2004._07.doubletake_core.ActivationAttribute;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class ProductInfoExtensions {
	
	/**
	 * The constant's name() becomes the last message parameter of each state that ToLowLevelStates
	 * builds.
	 */
	public static enum Machine {appliance, source};
	
	
/// Retrieves the low level states of product info.
/// <param name="productInfo">The product info.</param>
/// <param name="unknown">The machine name used when the product info has none.</param>
/// <param name="machine">The machine.</param>
/// <returns>Array of job low level states.</returns>
public static ArrayOfExtendedLowLevelState ToLowLevelStates(ProductInfo productInfo, String unknown, Machine machine)
{
    ArrayOfExtendedLowLevelState productInfoLowLevelStates = new ArrayOfExtendedLowLevelState();

    // A machine name from the product info overrides the caller's fallback, and that value is
    // always the first message parameter.
    if (productInfo != null && productInfo.getMachineName() != null)
    {
    	unknown = productInfo.getMachineName();
    }

    
    // With no product info or no activation status nothing else can be judged, so a single WARNING
    // state is returned on its own.
    if (productInfo == null || productInfo.getActivationStatus() == null)
    {
    	ExtendedLowLevelState extendedLowLevel = getExtendedLowLevelState(machine.name(), Health.WARNING, ProductInfoLowLevelStates.LowLevelStateActivationCodeCouldNotDetermine, unknown);
		productInfoLowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
		return productInfoLowLevelStates;
    }

    // Invalid-license states are added only in this branch; a valid status goes straight to the
    // evaluation check below.
    if (!productInfo.getActivationStatus().isIsValid())
    {
    	// Null codes end processing with one WARNING, because the scans that follow iterate the
    	// code list.
    	if (productInfo.getActivationStatus().getCodes() == null)
    	{
    		ExtendedLowLevelState extendedLowLevel = getExtendedLowLevelState(machine.name(), Health.WARNING, ProductInfoLowLevelStates.LowLevelStateActivationCodeUnreadable, unknown);
    		productInfoLowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
    		return productInfoLowLevelStates;
    	}

    	// Picks the first expired, invalid evaluation code other than product code 44; if there is
    	// none, a generic ERROR with no date is reported.
    	ActivationCode faultedCode = checkAndReturnIfInvalidCode(productInfo.getActivationStatus().getCodes());
    	
        if (faultedCode == null)
        {
        	ExtendedLowLevelState extendedLowLevel = getExtendedLowLevelState(machine.name(), Health.ERROR, ProductInfoLowLevelStates.LowLevelStateActivationCodeInvalid, unknown);
    		productInfoLowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
        }
        else if (faultedCode.isIsNodeLocked())
        {
        	// Node-locked and other expired codes get different message ids but the same
        	// parameters: machine name, then expiration, then machine kind.
        	ExtendedLowLevelState extendedLowLevel = getExtendedLowLevelState(machine.name(), Health.ERROR, ProductInfoLowLevelStates.LowLevelStateActivationCodeNodeLockedExpired, unknown, getDateFromXMLGregorianCalendar(faultedCode.getExpirationDate()));
    		productInfoLowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
        }
        else if (!faultedCode.isIsNodeLocked())
        {
        	ExtendedLowLevelState extendedLowLevel = getExtendedLowLevelState(machine.name(), Health.ERROR, ProductInfoLowLevelStates.LowLevelStateActivationCodeEvaluationExpired, unknown, getDateFromXMLGregorianCalendar(faultedCode.getExpirationDate()));
    		productInfoLowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
        }
    }

    
    // Runs for valid and invalid statuses alike, so an invalid status can yield two states: the
    // error above and this warning.
    ActivationCode actCodeEval = getInfoForNodeLockCodeInEvalTime(productInfo.getActivationStatus().getCodes());
    if (actCodeEval != null)
    {
    	ExtendedLowLevelState extendedLowLevel = getExtendedLowLevelState(machine.name(), Health.WARNING, ProductInfoLowLevelStates.LowLevelStateActivationCodeNodeLockedEvaluationActive, unknown, getDateFromXMLGregorianCalendar(actCodeEval.getExpirationDate()));
		productInfoLowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
    }

    return productInfoLowLevelStates;
}

/**
 * Builds month/day/year from the calendar fields with no zero padding; a null calendar yields
 * null, which is still passed on as a message parameter.
 */
static String getDateFromXMLGregorianCalendar(XMLGregorianCalendar xmlGregCalendar)
{
	
	if (xmlGregCalendar != null)
	{
		return new String(xmlGregCalendar.getMonth() + "/" + xmlGregCalendar.getDay() + "/" + xmlGregCalendar.getYear());
	}
	return null;
}

/**
 * Copies the varargs in order and then appends machineName last, so the message's placeholders
 * follow that order; the message id is the constant's toString().
 */
static ExtendedLowLevelState getExtendedLowLevelState(String machineName, Health health, ProductInfoLowLevelStates lowLevelId, String ... params)
{
	ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
	extendedLowLevel.setHealth(health);
	extendedLowLevel.setMessageId(lowLevelId.toString());
	ArrayOfstring messageParam = new ArrayOfstring();
	for (String parameters : params )
	{
		messageParam.getString().add(parameters);
	}
	messageParam.getString().add(machineName);
	extendedLowLevel.setMessageIdFormatParameters(messageParam);
	
	return extendedLowLevel;
}


/**
 * Returns the first code that is node-locked, valid, in evaluation, not expired, not product code
 * 44 and has attributes, skipping any that carries a NodeLockedValid attribute of 1; returns null
 * if none match.
 */
static ActivationCode getInfoForNodeLockCodeInEvalTime(ArrayOfActivationCode codes)
{
	
	for (ActivationCode actCode : codes.getActivationCode() )
	{
		if (actCode.isIsNodeLocked() &&
		            actCode.isIsValid() &&
		            actCode.isIsEvaluation() &&
		            actCode.getProductCode().intValue() != 44 &&
		            actCode.getAttributes() != null &&
		            !actCode.isIsExpired() && !isUnLockedNodeCode(actCode))
		{
			return actCode;
		}
	}
	
	return null;
}

/**
 * Same scan as the evaluation one, but it looks for expired codes and does not require evaluation
 * status.
 */
static ActivationCode getInfoForValidNodeLockCodeIfExpired(ArrayOfActivationCode codes)
{
	for (ActivationCode actCode : codes.getActivationCode())
	{
		if(actCode.isIsNodeLocked() && 
			actCode.isIsValid() &&
	        actCode.getProductCode().intValue() != 44 && 	
	        actCode.getAttributes() != null &&
	        actCode.isIsExpired() && !isUnLockedNodeCode(actCode))
		{		
			return actCode;
		}
	}
	
	return null;

}

/**
 * Iterables.find throws NoSuchElementException when nothing matches, so the catch turns absence
 * into false.
 */
static boolean isUnLockedNodeCode(ActivationCode actCode)
{
	try
	{
		Iterables.find(actCode.getAttributes().getActivationAttribute(), nodeLockedattribute);
		return true;
	}
	catch (NoSuchElementException e)
	{
		return false;
	}
}
	
/**
 * Rejects null attributes; the value is compared by equals against the boxed Long 1L.
 */
static final Predicate<ActivationAttribute> nodeLockedattribute = new Predicate<ActivationAttribute>()
{
	@Override
	public boolean apply(ActivationAttribute attrib)
	{
		return attrib != null && attrib.getName().equals("NodeLockedValid") && attrib.getValue().equals(1L);			
	}
};

/**
 * Returns the first code that is invalid, in evaluation and expired, excluding product code 44, or
 * null when none qualifies.
 */
static ActivationCode checkAndReturnIfInvalidCode(ArrayOfActivationCode codes)
{
	for (ActivationCode actCode : codes.getActivationCode())
	{
		if (!actCode.isIsValid() && actCode.isIsEvaluation() && actCode.isIsExpired() && actCode.getProductCode().intValue() != 44)
		{
			return actCode;
		}
	}
	
	return null;
}

}
