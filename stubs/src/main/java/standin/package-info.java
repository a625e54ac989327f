/*
 * Stand-in for the IDE host: the parts of the launcher and of the stand-in platform that have no
 * platform class of their own. For running the plug-in without the IDE.
 */
package standin;
