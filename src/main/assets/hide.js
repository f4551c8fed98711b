// Run by ResultsActivity on Google search pages, after it sets window.__gsHeader and
// window.__gsAI: hides the page's own top header and search bar, and the AI overview block
// found by its "AI Overview" heading. Runs again and again on one page: it keeps one style
// element, id gs-hide, and leaves a page with neither untouched.
(function () {
    var d = document, css = '';
    if (window.__gsHeader && d.querySelector('#searchform, #gb, header')) {
        css += '#searchform, #gb, header { display: none !important; }';
    }
    if (window.__gsAI) {
        var heads = d.querySelectorAll('h1, h2, h3, [role=heading]');
        for (var i = 0; i < heads.length; i++) {
            if (heads[i].textContent.trim() == 'AI Overview') {
                (heads[i].closest('[data-hveid]') || heads[i].parentNode).setAttribute('data-gs-ai', '');
            }
        }
        if (d.querySelector('[data-gs-ai]')) css += '[data-gs-ai] { display: none !important; }';
    }
    if (!css) return;
    var s = d.getElementById('gs-hide') || (d.head || d.documentElement).appendChild(d.createElement('style'));
    s.id = 'gs-hide';
    s.textContent = css;
})();
