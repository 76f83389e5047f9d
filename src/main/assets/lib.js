// Shared by every page: the JF namespace and the helpers that the app calls on any page.
var JF = window.JF || {};
window.JF = JF;
JF.mtuanbase = JF.mtuanbase || {};
JF.mtuanbase.gotoTop = function () { window.scrollTo(0, 0); };
