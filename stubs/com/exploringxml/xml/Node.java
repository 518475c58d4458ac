package com.exploringxml.xml;

/**
 * Stand-in for the XML node of a library that no registry serves. The app reads nothing from it;
 * the framework stand-in hands in null.
 */
public class Node
{
}
