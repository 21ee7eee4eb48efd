// Refuses cookie banners of the common consent tools by pressing their "reject all" button.
(function () {
  if (window.ocConsent) return;
  window.ocConsent = true;
  var buttons = [
    '#onetrust-reject-all-handler',
    '.ot-pc-refuse-all-handler',
    '#CybotCookiebotDialogBodyButtonDecline',
    '#didomi-notice-disagree-button',
    '.sp_choice_type_REJECT_ALL',
    '[data-testid="uc-deny-all-button"]',
    '.cmpboxbtnno',
    '.qc-cmp2-summary-buttons button[mode="secondary"]'
  ].join(',');
  var tries = 0;
  function refuse() {
    try {
      var found = document.querySelectorAll(buttons);
      for (var i = 0; i < found.length; i++) {
        if (found[i].offsetParent !== null) found[i].click();
      }
    } catch (e) {}
    if (++tries < 20) setTimeout(refuse, 500);
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', refuse);
  else refuse();
})();
