package kd.scm.src.formplugin.negotiate;

public class ISrcNegotiateInit {
}
