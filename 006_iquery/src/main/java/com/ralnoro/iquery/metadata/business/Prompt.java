/*
 * Declares a prompt that is both a business item and an expression, exposing its attribute
 * descriptor, expression type and a replaceable prompt definition.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * A prompt of a model.
 */
public interface Prompt
    extends BusinessItem, ExpressionInterface
{
    AttributeDescriptorInterface getAttributeDescriptor();

    int getExpressionType();

    PromptDefinitionInterface getPromptDefinition();

    void setPromptDefinition(PromptDefinitionInterface promptDefinition);
}
