package kd.scm.src.common.extplugin.project;

public class SrProjectSourceFlowHandler {
}
